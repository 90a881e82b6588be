/*
 * Base for background tasks with no input and a result of type T, calling an optional start
 * listener before the work and an optional end listener with the result after it.
 */
package com.brivevo.ctplib.task.abstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.brivevo.ctplib.interfaces.OnEndListener;
import com.brivevo.ctplib.interfaces.OnStartListener;

public abstract class AbstractBasicTask<T> extends AsyncTask<Void,String,T> {

    protected Context context;
    private OnStartListener onStartListener;
    private OnEndListener<T> onEndListener;
    /**
     * Not reset when the task is cancelled, since AsyncTask then calls onCancelled instead of
     * onPostExecute.
     */
    private boolean isWorking;

    public AbstractBasicTask(Context context) {
        this.context = context;
        this.isWorking = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (onStartListener!=null) {
            onStartListener.onStart();
        }
        isWorking = true;
    }

    @Override
    protected void onPostExecute(T t) {
        super.onPostExecute(t);
        // Cleared before the end listener runs, so the listener sees the task as finished.
        isWorking = false;
        if (onEndListener!=null) {
            onEndListener.onEndListener(t);
        }
    }

    public void setOnStartListener(OnStartListener onStartListener) {
        this.onStartListener = onStartListener;
    }

    public void setOnEndListener(OnEndListener<T> onEndListener) {
        this.onEndListener = onEndListener;
    }

    public boolean isWorking() {
        return isWorking;
    }
}
