/*
 * Stand-in for the Bee7 SDK's task callback com.cybeto.sdk.common.task.TaskFeedback: how a background
 * task of the SDK reports its start, result, end, cancel and error.
 */
package com.cybeto.sdk.common.task;

public interface TaskFeedback<T> {
    void onStart();

    void onCancel();

    void onResults(T result);

    void onFinish(T result);

    void onError(Exception e);
}
