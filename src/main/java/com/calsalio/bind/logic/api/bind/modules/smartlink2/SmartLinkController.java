/*
 * Runs the configuration broadcast in repeating timed cycles on one background thread. Each cycle
 * calls the shared ConfigSender, waits CycleConfig.sendSeconds, stops the sender, then waits
 * CycleConfig.pauseSeconds. A single controller instance is created lazily, and its constructor
 * fetches the ConfigSender and UdpBroadcaster singletons. startBroadcast replaces any running
 * cycle thread, while stop ends the cycles before stopping the sender and the broadcaster.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink2;

import com.calsalio.bind.logic.api.bind.config.ConfigModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SmartLinkController {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    private ConfigModule listener;
    private static ConfigSender sender;
    private static UdpBroadcaster udpBroadcaster;

    private SmartLinkController() {
        try {
            sender = ConfigSender.getInstance();
            udpBroadcaster = UdpBroadcaster.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(ConfigModule listener) {
        this.listener = listener;
    }

    private static SmartLinkController instance;

    public static SmartLinkController getInstance() {
        if (instance == null)
            instance = new SmartLinkController();
        return instance;
    }

    public void setOffsetEnabled(boolean enabled) {
        udpBroadcaster.setOffsetEnabled(enabled);
    }

    public void startBroadcast(final byte[] ssidBytes, final byte[] passwordBytes, final byte[] extraBytes) {
        // An earlier start's thread ends first, so one cycle sends at a time.
        endCycles();
        // A shut-down executor accepts no new tasks, so each start gets a fresh one, and the loop
        // watches this one rather than the field.
        final ExecutorService cycles = Executors.newSingleThreadExecutor();
        executor = cycles;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With the defaults of 20 and 3, one cycle takes about 23 seconds. Exceptions are
                // printed and the loop goes on until the executor is shut down.
                while (!cycles.isShutdown()) {
                    try {
                        sender.send(ssidBytes, passwordBytes, extraBytes, listener);
                        try {
                            Thread.sleep(CycleConfig.sendSeconds * 1000);
                            sender.stop();
                            Thread.sleep(CycleConfig.pauseSeconds * 1000);
                            if (listener != null) {
                                // The counter is reset only when a listener is set.
                                sender.counter = 0;// 计数清0，开始下一个循环
                                listener.onMessage("stop a cycle and sleep 10 seconds");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void stop() {
        // The cycling thread ends before the broadcast is stopped, so it starts none after.
        endCycles();
        sender.stop();

        udpBroadcaster.stop();
    }

    /**
     * shutdownNow interrupts the cycle thread's sleep. The InterruptedException is caught inside
     * the loop, which then sees isShutdown and exits. The wait is capped at one second, and an
     * interrupt of the caller is restored rather than swallowed.
     */
    private void endCycles() {
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
