/*
 * Process-wide event bus. post pushes any object into one PublishSubject, wrapped in a
 * SerializedSubject so posts from several threads are delivered one at a time. subscribe filters
 * that stream by class and delivers matches on the main thread, and only events posted after
 * subscribing arrive. register and unregister group subscriptions per object so one call cancels
 * them all.
 */
package com.syvono.app.huawei2.http;

import java.util.HashMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subscriptions.CompositeSubscription;

public class RxBus {

    private SerializedSubject<Object, Object> subject;
    private volatile static RxBus instance;
    private HashMap<String, CompositeSubscription> subscriptions;

    @SuppressWarnings("unchecked")
    private RxBus(){
        subject = new SerializedSubject<>(PublishSubject.create());
    }

    public static RxBus getInstance(){
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }

        return instance;
    }

    public <T> Observable<T> toObservable(Class<T> tClass) {
        // ofType also passes instances of subclasses of tClass.
        return subject.ofType(tClass);
    }

    public <T> Subscription subscribe(final Class<T> tClass, Action1<T> next, Action1<Throwable> error) {
        return toObservable(tClass)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(next, error);
    }

    public void post(Object o) {
        subject.onNext(o);
    }

    public void register(Object o, Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new HashMap<>();
        }

        // Subscriptions are grouped by object, so two objects of the same class keep their own.
        String key = o.getClass().getName() + "@" + System.identityHashCode(o);
        if (subscriptions.get(key) != null) {
            subscriptions.get(key).add(subscription);
        } else {
            CompositeSubscription composite = new CompositeSubscription();
            composite.add(subscription);
            subscriptions.put(key, composite);
        }
    }

    public void unregister(Object o) {
        if (subscriptions == null) {
            return;
        }

        String key = o.getClass().getName() + "@" + System.identityHashCode(o);
        if (!subscriptions.containsKey(key)) {
            return;
        }

        if (subscriptions.get(key) != null) {
            // Unsubscribing the composite cancels every subscription registered for this object.
            // The key is then dropped, so a later register starts a new group.
            subscriptions.get(key).unsubscribe();
        }

        subscriptions.remove(key);
    }
}
