/*
 * Runs work on a new thread per call and, when the screen is leaving, cancels every OkHttp call
 * whose request tag is this instance's tag object. Requests opt in by setting that tag with
 * tag(Object.class, …). cancelPending also raises the cancelled flag.
 */
package app.voice;

import android.app.Activity;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Dispatcher;

// 为一个界面发起后台任务，并在界面退出时取消带本界面 tag 的网络请求
public final class ActivityCallCanceller {

    public final Activity activity;

    /**
     * A fresh Object per instance, so the identity check in cancelPending matches only requests
     * built with this canceller's tag.
     */
    public final Object tag;

    /**
     * Volatile so the write in cancelPending is seen by other threads without locking.
     */
    public volatile boolean cancelled;

    public ActivityCallCanceller(Activity activity) {
        this.activity = activity;
        this.tag = new Object();
    }

    public final void startAsync(Function0 work, Function1 onSuccess, Function1 onError) {

        // Each call starts its own thread; nothing here limits how many run at once.
        Thread thread = new Thread(new AsyncWork(work, this, onError, onSuccess, 6));

        thread.start();
    }

    public final void cancelPending() {
        this.cancelled = true;

        var ownTag = this.tag;

        Dispatcher dispatcher = ClientHolder.getClient().dispatcher();

        List queued;

        // 排队中的异步请求
        synchronized (dispatcher) {
            queued = dispatcher.queuedCalls();
        }

        List running;

        // 正在执行的同步与异步请求
        synchronized (dispatcher) {
            running = dispatcher.runningCalls();
        }

        int canceled = 0;

        // Joining both lists means waiting and in-flight requests are cancelled alike.
        Iterator iterator = CollectionsKt.plus(queued, running).iterator();
        while (iterator.hasNext()) {
            Call call = (Call) iterator.next();
            if (call.request().tag() == ownTag) {
                call.cancel();
                canceled++;
            }
        }
        if (canceled > 0) {
            Log.d("DemoAssistant", "界面退出，掐掉 " + canceled + " 个还在跑的请求");
        }
    }

}
