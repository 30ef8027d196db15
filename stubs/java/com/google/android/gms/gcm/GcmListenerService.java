/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService from play-services-gcm, which no registry
 * serves. Only what Services/PushListenerService uses: a delivered GCM intent (action
 * com.google.android.c2dm.intent.RECEIVE, extras = the message data, extra "from" = the sender) is
 * handed to onMessageReceived(from, data). Unlike the real class it calls it on the thread that
 * delivers the intent.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            // Every RECEIVE reaches onMessageReceived here, while the real class sends
            // message_type deleted_messages to onDeletedMessages.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called when a message is received.
     *
     * @param from the sender of the message
     * @param data the message data
     */
    public void onMessageReceived(String from, Bundle data) {
    }
}
