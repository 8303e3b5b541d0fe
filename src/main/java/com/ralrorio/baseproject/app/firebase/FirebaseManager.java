/*
 * Routes dotted ids of the form prefix.service.rest by their second segment to Firestore, to FCM
 * or to FirebaseUserManager, and calls FirestoreManager.prepare before each Firestore call.
 * lastObject holds an error object that FirebaseUserManager writes when a delete or profile update
 * fails. Every add, set and delete clears it before dispatching, and ids whose service is "last",
 * such as "x.last.error", read fields from it. The synchronous get returns a value directly, while
 * the listener form reports through a PropertyListener tagged with the caller's identifier.
 */
package com.ralrorio.baseproject.app.firebase;

import android.content.Context;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class FirebaseManager {
    /**
     * Because the user tasks finish later, an error written by a callback after a clear still
     * shows up; it only holds failures, since successful tasks leave it untouched.
     */
    protected static JSONObject lastObject;

    public static void add(Object value, String id, String node) {
        lastObject = null;
        String[] source = node.split("\\.");
        if (source[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.add(value, id, source);
        }
    }

    /**
     * After a failed account delete, "x.last.error" returns "delete_error", and a key that is not
     * in the object returns null. When lastObject is null, a "last" id matches no other branch and
     * also returns null.
     */
    public static Object get(String fullId) {
        String[] source = fullId.split("\\.");
        if (source[1].equals("last") && lastObject != null) {
            try {
                return lastObject.get(source[2]);
            } catch (Exception e) {
                return null;
            }
        }

        if (source[1].equals("firestore")) {
            FirestoreManager.prepare();
            Object value = FirestoreManager.get(source, null, null);
            // When Firestore has no value, the id itself is returned, so the caller gets back the
            // string it asked for.
            return value != null ? value : fullId;
        } else if (source[1].equals("user")) {
            return FirebaseUserManager.get(source[2]);
        }

        return null;
    }


    public static void set(String fullId, Object value, PropertyManager.ListenerRegistration listeners) {
        lastObject = null;
        String[] source = fullId.split("\\.");
        if (source[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.set(source, value, listeners);
        } else if (source[1].equals("fcm")) {
            if (source[2].equals("topic")) {
                setFcmTopic(source, value, listeners);
            }
        } else if (source[1].equals("user")) {
            FirebaseUserManager.set(source[2], value, listeners);
        }
    }

    /**
     * A "last" id with a null listener or a null lastObject drops to the service branches, which
     * it does not match, so nothing is reported. Under "fcm" only "token" is handled; other keys
     * report nothing.
     */
    public static void get(String fullId, Context context, PropertyManager.PropertyListener listener, String identifier) {
        String[] source = fullId.split("\\.");
        if (source[1].equals("last") && lastObject != null && listener != null) {
            try {
                listener.onPropertyReady(identifier, lastObject.get(source[2]));
                return;
            } catch (Exception e) {
                listener.onPropertyReady(identifier, null);
            }
            return;
        }

        if (source[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.get(source, listener, identifier);
        } else if (source[1].equals("fcm")) {
            if (source[2].equals("token")) {
                getFcmToken(source, listener, identifier);
            }
        } else if (source[1].equals("user")) {
            FirebaseUserManager.get(source[2], listener, identifier);
        }
    }

    public static void delete(String fullId) {
        lastObject = null;
        String[] source = fullId.split("\\.");
        if (source[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.delete(source);
        } else if (source[1].equals("user")) {
            FirebaseUserManager.delete();
        }
    }

    /**
     * FCM
     **/

    private static void getFcmToken(String source[], PropertyManager.PropertyListener listener, String identifier) {
        // The token request runs asynchronously; on failure the listener gets null, and on success
        // it gets the token string.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            if (listener != null) {
                                listener.onPropertyReady(identifier, null);
                            }
                            return;
                        }
                        String token = task.getResult();
                        if (listener != null) {
                            listener.onPropertyReady(identifier, token);
                        }
                    }
                });
    }

    /**
     * value must be a Boolean: true subscribes to the topic named by source[3] and false
     * unsubscribes from it. listeners must be non-null. A subscribe reports true on success and
     * false on failure, while an unsubscribe reports false whatever its outcome, so the value
     * reported is the resulting subscription state.
     */
    private static void setFcmTopic(String[] source, Object value, PropertyManager.ListenerRegistration listeners) {
        boolean state = (Boolean) value;

        if (state) {
            FirebaseMessaging.getInstance().subscribeToTopic(source[3])
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful() && state) {
                                listeners.notify(false);
                            } else {
                                listeners.notify(state);
                            }
                        }
                    });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(source[3])
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            listeners.notify(false);
                        }
                    });
        }
    }

    public interface FirebaseListener {
        void onDataReady(Object data);

        void onDataFailed();
    }
}
