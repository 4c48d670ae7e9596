package com.calsalio.udp.core.smartlink.state;

/**
 * The step a smart-link scan has reached: 1 broadcasting, 2 looking for the device, 3 linking.
 */
public class ScanState {
    private int step;

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
