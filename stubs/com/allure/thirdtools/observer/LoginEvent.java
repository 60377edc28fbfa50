// Stand-in for ThirdTools' LoginEvent, which Maven Central does not serve; only the members this
// app calls, plus post, which the stand-in's managers use to report outcomes.
package com.allure.thirdtools.observer;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The registered observers. Outcomes reach every observer registered when they are delivered, on
 * the main thread; an observer may unregister itself while it is being called.
 */
public class LoginEvent {
    private static final LoginEvent DEFAULT = new LoginEvent();

    private final List<Observer> mObservers = new ArrayList<Observer>();

    public static LoginEvent getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Observer observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public synchronized void unregister(Observer observer) {
        mObservers.remove(observer);
    }

    /** Calls outcome for each observer, later, on the main thread. */
    public void post(final Consumer<Observer> outcome) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Observer> observers;
                synchronized (LoginEvent.this) {
                    observers = new ArrayList<Observer>(mObservers);
                }
                for (Observer observer : observers) {
                    outcome.accept(observer);
                }
            }
        });
    }
}
