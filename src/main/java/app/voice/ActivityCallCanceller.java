package app.voice;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 为一个界面发起后台任务，并在界面退出时取消带本界面 tag 的网络请求
public final class ActivityCallCanceller {

    public final Activity activity;

    public final Object tag;

    public volatile boolean cancelled;

    public ActivityCallCanceller(Activity activity) {
        this.activity = activity;
        // Each instance gets a fresh Object as its tag. Matching below uses identity (==), so only
        // this screen's requests are cancelled.
        this.tag = new Object();
    }

    public final void startAsync(D1.a_2 work, D1.l_2 onSuccess, D1.l_2 onError) {

        // Each call starts its own thread. Nothing here limits how many run at once.
        Thread thread = new Thread(new Formatting.AsyncWork(work, this, onError, onSuccess, 6));

        thread.start();
    }

    public final void cancelPending() {
        // cancelled is set before any calls are cancelled.
        this.cancelled = true;

        var tag1 = this.tag;

        Models.DeviceCredentials dispatcher = ClientHolder.getClient().a;

        List arrayList;

        // 排队中的异步请求
        synchronized (dispatcher) {
            ArrayDeque readyAsyncCalls = (ArrayDeque) dispatcher.deviceId;

            ArrayList arrayList2 = new ArrayList<>(readyAsyncCalls.size());

            for (S1.f asyncCall : (ArrayDeque<S1.f>) readyAsyncCalls) {
                arrayList2.add(asyncCall.c);
            }

            arrayList = Collections.unmodifiableList(arrayList2);
        }

        List arrayList3;

        // 正在执行的同步与异步请求
        synchronized (dispatcher) {
            ArrayDeque runningSyncCalls = (ArrayDeque) dispatcher.deviceMac;

            ArrayDeque runningAsyncCalls = (ArrayDeque) dispatcher.deviceAuth;

            ArrayList arrayList4 = new ArrayList<>(runningAsyncCalls.size());

            for (S1.f asyncCall2 : (ArrayDeque<S1.f>) runningAsyncCalls) {
                arrayList4.add(asyncCall2.c);
            }

            arrayList3 = Collections.unmodifiableList(t1.g.Z(runningSyncCalls, arrayList4));
        }

        int canceled = 0;

        Iterator iterator = t1.g.Z(arrayList, arrayList3).iterator();
        while (iterator.hasNext()) {
            S1.i_2 call = (S1.i_2) iterator.next();
            // A request with no Object tag yields null and never matches.
            if (Object.class.cast(((Map) call.b_2.f_2).get(Object.class)) == tag1) {
                call.cancel();
                canceled++;
            }
        }
        // The log line is written only when at least one request was cancelled.
        if (canceled > 0) {
            Log.d("DemoAssistant", "界面退出，掐掉 " + canceled + " 个还在跑的请求");
        }
    }

}
