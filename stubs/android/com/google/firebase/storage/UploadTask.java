// Stand-in for firebase-storage's UploadTask (not served here): a play-services Task of the upload
// that StorageReference.putBytes runs; it hands every call to that task.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> mTask;

    UploadTask(Task<TaskSnapshot> task) {
        mTask = task;
    }

    /** The finished upload (the app reads nothing from it). */
    public static class TaskSnapshot {
        /**
         * This snapshot carries nothing. The library's snapshot reports bytes transferred, total
         * bytes and metadata.
         */
        TaskSnapshot() {
        }
    }

    @Override
    public UploadTask addOnCanceledListener(OnCanceledListener listener) {
        // The wrapped task is never canceled, so this listener never runs. The library's upload
        // can be canceled with cancel().
        mTask.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() { return mTask.getException(); }

    @Override
    public TaskSnapshot getResult() { return mTask.getResult(); }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return mTask.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() { return mTask.isCanceled(); }

    @Override
    public boolean isComplete() { return mTask.isComplete(); }

    @Override
    public boolean isSuccessful() { return mTask.isSuccessful(); }
}
