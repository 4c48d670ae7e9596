/*
 * Repeats send cycles on a background thread. Each cycle starts the WifiSender with the SSID,
 * password and extra bytes, waits sendIntervalSeconds, stops the sender, pauses
 * pauseIntervalSeconds, and then, only if a listener is set, resets the sender's counter and
 * reports. One lazily created instance holds the static sender and broadcaster. startSending
 * replaces any running cycle thread, and stop ends that thread before stopping both sender and
 * broadcaster.
 */
package com.calsalio.smartlink;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import com.calsalio.smartlink.b.StatusListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LinkCycleController {
    private static LinkCycleController instance;
    private static WifiSender sender;
    private static UdpBroadcaster broadcaster;
    private StatusListener listener;
    /**
     * Starts with an idle executor so the first endCycles call has something to shut down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    private LinkCycleController(){
        try {
            sender = WifiSender.getInstance();
            broadcaster = UdpBroadcaster.getInstance();
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }
    public void setListener(StatusListener listener){
        this.listener = listener;
    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static LinkCycleController getInstance(){
        if (instance ==null){
            instance = new LinkCycleController();
        }
        return instance;
    }

    public void setCompatMode(boolean flag){
        broadcaster.setCompatMode(flag);
    }

    /**
     * The listener field is read on every cycle, so a setListener call made after this still takes
     * effect.
     */
    public void startSending(final byte[] ssidBytes, final byte[] passwordBytes, final byte[] extraBytes) {
        // A fresh executor is needed because stop() shuts the previous one down, and a shut-down
        // executor rejects new tasks. Its thread cycles until that executor is shut down.
        // An earlier start's thread ends first, so one cycle sends at a time.
        endCycles();
        final ExecutorService cycles = Executors.newSingleThreadExecutor();
        executor = cycles;
        executor.execute(new Runnable() {
            public void run() {
                // shutdownNow interrupts the sleeps below, the catch swallows that interrupt, and
                // this check then ends the loop.
                while (!cycles.isShutdown()){
                    try {
                        sender.start(ssidBytes, passwordBytes, extraBytes, listener);
                        try {
                            // With the default of 20, this sleeps 1000 × 20 = 20000 ms before
                            // stopping the sender.
                            Thread.sleep(1000 * CycleConfig.sendIntervalSeconds);
                            sender.stop();
                            // With the default of 3, this gives a 3000 ms gap before the next
                            // cycle.
                            Thread.sleep(1000 * CycleConfig.pauseIntervalSeconds);
                            if(null != listener){
                                sender.counter = 0;
                                listener.onStatus("stop a cycle and sleep 10 seconds");
                            }
                        }catch (InterruptedException exception){
                            ThrowableExtension.printStackTrace(exception);
                        }
                    }catch (Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        });
    }

    public void stop(){
        // The cycling thread ends before the broadcast is stopped, so it starts none after.
        endCycles();
        sender.stop();
        broadcaster.stop();
    }

    private void endCycles() {
        // Interrupts the cycling thread, which may be inside either sleep.
        executor.shutdownNow();
        try {
            // Waits at most one second; if the thread has not ended by then, execution continues
            // anyway.
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
