/*
 * Offers one static method whose body is empty; the listener never hears back.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.open.lib.callback.ResultListener;

public class NoopRequests {
    public static void doNothing(final ResultListener listener, String cno, String uid, int type) {
    }
}
