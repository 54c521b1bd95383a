/*
 * Delivers posted events by reflection to every registered object that has a public one-argument
 * onEvent method accepting the event's class. A post on the main thread is dispatched before
 * postEvent returns. A post from any other thread is queued on the main looper, so its dispatch
 * happens later.
 */
package cn.com.talletia.android.eventbus;

import android.os.Handler;
import android.os.Looper;

import cn.com.talletia.android.common.log.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 进程内事件总线：已注册对象的 public onEvent(X) 方法在主线程收到类型匹配（X可赋值自事件类型）的事件
 */
public class ZteEventBus {

    private static final String TAG = ZteEventBus.class.getSimpleName();

    private static final String EVENT_METHOD_NAME = "onEvent";

    private static final List<Object> subscribers = new CopyOnWriteArrayList<Object>();

    private static Handler mainHandler;

    private ZteEventBus() {
    }

    public static void register(Object subscriber) {
        // contains compares with equals, so an object equal to one already registered is not
        // added.
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * 发布事件：在主线程上分发给所有已注册的订阅者
     */
    public static void postEvent(final Object event) {
        if (event == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(event);
        } else {
            // The main-thread Handler is created lazily under the class lock, so concurrent first
            // posts from worker threads build only one.
            synchronized (ZteEventBus.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(event);
                }
            });
        }
    }

    private static void dispatch(Object event) {
        // Iterates a copy taken at dispatch time, so a subscriber that registers or unregisters
        // inside onEvent does not change who receives this event.
        for (Object subscriber : new ArrayList<Object>(subscribers)) {
            // getMethods lists public methods including inherited ones, and every matching
            // overload is invoked: a String event reaches both onEvent(Object) and
            // onEvent(CharSequence).
            for (Method method : subscriber.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (EVENT_METHOD_NAME.equals(method.getName()) && types.length == 1
                        && types[0].isAssignableFrom(event.getClass())) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (Exception e) {
                        // A subscriber that throws is logged, and the remaining subscribers still
                        // receive the event.
                        Log.w(TAG, "dispatch event error: " + subscriber.getClass().getName(), e);
                    }
                }
            }
        }
    }
}
