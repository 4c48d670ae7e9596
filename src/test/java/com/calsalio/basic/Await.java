package com.calsalio.basic;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The tests' wait: the main looper is run (its clock standing), 5 ms apart, until a condition holds. */
public final class Await {

    private Await() {
    }

    /** Runs the main looper until done holds, at most the given times; whether done holds then. */
    public static boolean until(int times, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }
}
