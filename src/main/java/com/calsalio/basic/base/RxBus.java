package com.calsalio.basic.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The SDK's event bus: events are posted under a tag and reach every action registered for that tag,
 * on the posting thread. Registrations are kept per owner class so an owner can drop all of its own.
 * RxManage posts to and registers on this same bus.
 */
public class RxBus {

    private static RxBus instance;

    private final Subject<Object[], Object[]> bus = new SerializedSubject<>(PublishSubject.<Object[]>create());
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized RxBus getInstance() {
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }

    /**
     * Delivers event (null too) to the actions registered under tag.
     */
    public void post(String tag, Object event) {
        bus.onNext(new Object[]{tag, event});
    }

    public void register(final String tag, final Action1<Object> action, Class<?> owner) {
        Subscription subscription = bus.filter(new Func1<Object[], Boolean>() {
            @Override
            public Boolean call(Object[] event) {
                return tag.equals(event[0]);
            }
        }).subscribe(new Action1<Object[]>() {
            @Override
            public void call(Object[] event) {
                try {
                    action.call(event[1]);
                } catch (RuntimeException e) {
                    // one failing action must not end the registration or reach the poster
                    e.printStackTrace();
                }
            }
        });
        synchronized (registrations) {
            registrations.add(new Registration(tag, owner, subscription));
        }
    }

    /**
     * Drops every action that owner registered.
     */
    public void clear(Class<?> owner) {
        remove(null, owner);
    }

    void remove(String tag, Class<?> owner) {
        synchronized (registrations) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.owner == owner && (tag == null || tag.equals(r.tag))) {
                    r.subscription.unsubscribe();
                    it.remove();
                }
            }
        }
    }

    private static class Registration {
        final String tag;
        final Class<?> owner;
        final Subscription subscription;

        Registration(String tag, Class<?> owner, Subscription subscription) {
            this.tag = tag;
            this.owner = owner;
            this.subscription = subscription;
        }
    }
}
