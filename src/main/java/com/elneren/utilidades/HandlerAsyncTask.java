/*
 * An AsyncTask base that passes its Integer result to a Handler: subclasses do the background
 * work, and on completion the result is sent as arg1 of a Message whose what code was fixed at
 * construction.
 */
package com.elneren.utilidades;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

public abstract class HandlerAsyncTask extends AsyncTask<Object, Integer, Integer> {
    protected Handler handler = null;
    protected Context context = null;
    protected Message message = null;

    public HandlerAsyncTask(Context ctx, Handler h, int nWhat) {
        super();
        // Iniciamos todas las variables importantes
        handler = h;
        context = ctx;
        // Created once per task, so each task sends at most one message.
        message = new Message();
        message.what = nWhat;
    }

    @Override
    /**
     * Las funciones que se pueden reemplazar
     */
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Enviamos el mensaje al padre
        message.arg1 = result;
        // With a null handler the result is simply dropped.
        if(null != handler)
            handler.sendMessage(message);
    }
}
