/*
 * Supplies a transformer that moves subscription work to the RxJava io scheduler and posts each
 * result to the main thread through a Handler.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.schedulers.Schedulers;

public class RxHelper {

    /**
     * Subscribes on an io thread and delivers on the main looper.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(mainHandler::post));
    }
}
