package com.calsalio.bluetoothoperate.pipe;

import java.util.LinkedList;

/**
 * Runs a device's GATT requests one at a time, as Android requires: a request is started when the
 * one before it has been answered ({@link #done()}). A request that can't start calls done itself.
 */
public class GattQueue {

    private final LinkedList<Runnable> requests = new LinkedList<>();
    private boolean busy;

    public void submit(Runnable request) {
        synchronized (this) {
            requests.add(request);
            if (busy) {
                return;
            }
            busy = true;
        }
        runNext();
    }

    /**
     * Holds the queue (while the pipes are being opened) until the next {@link #done()}.
     */
    public synchronized void hold() {
        busy = true;
    }

    public void done() {
        runNext();
    }

    public synchronized void clear() {
        requests.clear();
        busy = false;
    }

    private void runNext() {
        Runnable next;
        synchronized (this) {
            next = requests.poll();
            busy = next != null;
        }
        if (next != null) {
            next.run();
        }
    }
}
