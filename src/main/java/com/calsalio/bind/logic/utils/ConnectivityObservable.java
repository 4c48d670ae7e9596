/*
 * Turns connectivity broadcasts received by an Activity into an RxJava stream of booleans that are
 * true only while the active network is connected Wi-Fi. Subscribing registers a receiver on the
 * Activity, and each broadcast emits a fresh check. Unsubscribing unregisters that receiver on the
 * main thread. The Activity is held weakly and must still be reachable whenever a subscription
 * starts or ends.
 */
package com.calsalio.bind.logic.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calsalio.log.Logc;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Description : 检测无线网络状态
 */
public class ConnectivityObservable implements Observable.OnSubscribe<Boolean> {
    private final WeakReference<Activity> activityRef;

    public ConnectivityObservable(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void call(Subscriber<? super Boolean> subscriber) {
        subscribeToConnectivity(subscriber);
    }

    /**
     * share() lets concurrent subscribers use one receiver: the first subscription registers it
     * and the last unsubscription removes it.
     */
    public static Observable<Boolean> observe(Activity activity) {
        return Observable.create(new ConnectivityObservable(activity)).share();
    }

    /**
     * Wraps a teardown so it always runs on the main thread; when called from another thread it is
     * posted to a main-thread worker, which is released right after the action runs.
     */
    private static Subscription toSubscription(final Action0 action) {
        return Subscriptions.create(new Action0() {
            @Override public void call() {
                // Check if we're in the main thread
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    action.call();
                } else {
                    final Scheduler.Worker inner = AndroidSchedulers.mainThread().createWorker();
                    inner.schedule(new Action0() {
                        @Override
                        public void call() {
                            action.call();
                            inner.unsubscribe();
                        }
                    });
                }
            }
        });
    }

    public void subscribeToConnectivity(final Subscriber<? super Boolean> subscriber) {
        final BroadcastReceiver receiver =  new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            subscriber.onNext(isWifiConnected());
          }
        };
        Logc.info("uu== ###### RxBroadcastReceiver.registerReceiver "+activityRef.get().isFinishing() );
        // The matching unregister is attached to the subscriber below, so ending the subscription
        // is what removes this receiver.
        activityRef.get().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Add the matching unregister call as a subscription 'teardown'
        subscriber.add(toSubscription(new Action0() {
            @Override public void call() {
                Logc.info("uu== ###### RxBroadcastReceiver.unregisterReceiver"   );
                activityRef.get().unregisterReceiver(receiver);
            }
        }));
    }
    private Boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Wi-Fi counts only when a network exists, is available, is connected and has type
        // TYPE_WIFI; mobile data gives false.
        return ni != null && ni.isAvailable() && ni.isConnected()&& ni.getType() == ConnectivityManager.TYPE_WIFI ; // Is WiFi network available?
    }

}
