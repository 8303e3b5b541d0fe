/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging), which can't be
 * had here: a plain Android service that receives nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
