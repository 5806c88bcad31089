/*
 * Runs one background job and hands its outcome to the UI thread. The work's value goes to
 * onSuccess and any Exception it throws goes to onError, each wrapped in a VoiceTaskContinuation.
 * Nothing is delivered when the ActivityCallCanceller has been cancelled or its activity is
 * finishing.
 */
package app.voice;

import android.app.Activity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * ActivityCallCanceller.startAsync 的后台线程体：跑 work，界面还在且没取消时把结果或异常交回主线程。
 */
public final class AsyncWork implements Runnable {
    public final Function0 work;
    public final ActivityCallCanceller canceller;
    public final Function1 onError;
    public final Function1 onSuccess;
    public final int kind;

    public AsyncWork(Function0 work, ActivityCallCanceller canceller, Function1 onError, Function1 onSuccess, int kind) {
        this.work = work;
        this.canceller = canceller;
        this.onError = onError;
        this.onSuccess = onSuccess;
        this.kind = kind;
    }

    @Override
    public final void run() {
        VoiceTaskContinuation deliver;
        try {
            // The work always runs to completion before the cancel check, even for a screen that
            // is already closing.
            deliver = new VoiceTaskContinuation(onSuccess, 0, work.invoke());
        } catch (Exception e) {
            deliver = new VoiceTaskContinuation(onError, 1, e);
        }
        Activity activity = canceller.activity;
        // A screen that has gone away gets neither the result nor the error.
        if (canceller.cancelled || activity.isFinishing()) {
            return;
        }
        // Only the wrapped callback runs on the UI thread; the work itself has already run on this
        // thread.
        activity.runOnUiThread(deliver::invoke);
    }
}
