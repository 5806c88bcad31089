/*
 * Wraps one CozeSocketSdk instance and a numeric task id so that a single Runnable class can carry
 * several different SDK routines.
 */
package com.gizwits.cozeSocket;

// Runs the CozeSocketSdk routine that taskId picks; the SDK posts these to its handlers
public final class SdkTaskRunner implements Runnable {
    public final int taskId;
    public final CozeSocketSdk sdk;

    public SdkTaskRunner(CozeSocketSdk sdk, int taskId) {
        this.taskId = taskId;
        this.sdk = sdk;
    }

    @Override
    public final void run() {
        // Ids 3 and 6 run the same routine, as do 4 and 7. Any id other than 0 to 7, including
        // negatives, falls through to the stop-playback callback.
        switch (taskId) {
            case 0:
                CozeSocketSdk.clearCancelledFlag(sdk);
                break;
            case 1:
                CozeSocketSdk.runPlaybackStart(sdk);
                break;
            case 2:
                CozeSocketSdk.runScheduleReconnect(sdk);
                break;
            case 3:
                CozeSocketSdk.runSpeechStarted(sdk);
                break;
            case 4:
                CozeSocketSdk.runSpeechStopped(sdk);
                break;
            case 5:
                CozeSocketSdk.runAudioBufferCompleted(sdk);
                break;
            case 6:
                CozeSocketSdk.runSpeechStarted(sdk);
                break;
            case 7:
                CozeSocketSdk.runSpeechStopped(sdk);
                break;
            default:
                CozeSocketSdk.runStopPlaybackCallback(sdk);
                break;
        }
    }
}
