package com.calsalio.basic.base;

import rx.functions.Action1;

/**
 * Tag-keyed events on the SDK's one bus (RxBus), for callers that register by tag alone.
 */
public class RxManage {

    private static RxManage instance;

    public static synchronized RxManage getInstance() {
        if (instance == null) {
            instance = new RxManage();
        }
        return instance;
    }

    public void post(String tag, Object event) {
        RxBus.getInstance().post(tag, event);
    }

    public void register(String tag, Action1<Object> action) {
        RxBus.getInstance().register(tag, action, RxManage.class);
    }

    /**
     * Drops the actions registered here under tag.
     */
    public void unregister(String tag) {
        RxBus.getInstance().remove(tag, RxManage.class);
    }
}
