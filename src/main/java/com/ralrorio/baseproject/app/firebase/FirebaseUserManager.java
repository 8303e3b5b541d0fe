/*
 * Wraps FirebaseAuth in static methods and a lazily built singleton that holds the auth instance,
 * a cached current user, and the context and listener of the latest login. Signup, login, password
 * reset, account delete and profile updates each start an auth task and report when it completes.
 * login and forgotPassword take email and password as property ids and resolve them through
 * PropertyManager first, nesting the lookups so the password is read only after the email. A
 * failed delete or profile update also leaves an error object in FirebaseManager.lastObject, where
 * an id with service "last" can read it. The id and email reads query FirebaseAuth for the current
 * user each time instead of using the cached field.
 */
package com.ralrorio.baseproject.app.firebase;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorio.baseproject.app.UserManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dradafen.abundancia.CustomApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUserManager {
    private static FirebaseUserManager instance;

    private FirebaseAuth mAuth;
    FirebaseUser user;

    Context context;
    UserManager.SigninListener signinListener;

    /**
     * The constructor stores itself in instance, so the assignment made by init or login sets the
     * same object again.
     */
    private FirebaseUserManager() {
        instance = this;
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
    }

    public static void init() {
        if (instance == null) {
            instance = new FirebaseUserManager();
        }
    }

    /**
     * Nothing here creates the singleton, so init, login or delete must have run first. The
     * completion listener is registered against the activity, and the Tasks API drops it once that
     * activity stops.
     */
    public static void signup(String email, String password, AppCompatActivity activity, UserManager.SignupListener listener) {
        instance.mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("FIREBASE_USER", "createUserWithEmail:success");
                            instance.user = instance.mAuth.getCurrentUser();
                            if (listener != null) {
                                listener.onAccountCreated();
                            }
                        } else {
                            System.out.println("FIREBASE:" + task.getException());
                            if (listener != null) {
                                String error = task.getException().toString();
                                // Errors are sorted by searching the exception's text for a
                                // class-name fragment. For example,
                                // FirebaseAuthUserCollisionException contains "UserCollision" at a
                                // positive index, which indexOf > 0 accepts.
                                if (error.indexOf("UserCollision") > 0) {
                                    listener.onEmailExists();
                                } else if (error.indexOf("WeakPassword") > 0) {
                                    listener.onWeakPassword();
                                } else {
                                    listener.onError();
                                }
                            }
                            Log.w("FIREBASE_USER", "createUserWithEmail:failure", task.getException());
                        }
                    }
                });
    }

    /**
     * Only the providers "firebase" and "firebase.email" do anything; any other provider calls no
     * listener, and a missing "provider" raises a JSONException that is printed. With "forgot"
     * true a reset email is sent instead of signing in. Sign-in uses the application's current
     * activity to scope its completion callback.
     */
    public static void login(JSONObject credentials, Context context, UserManager.SigninListener listener) {
        if (instance == null) {
            instance = new FirebaseUserManager();
        }
        instance.context = context;
        instance.signinListener = listener;

        try {
            switch (credentials.getString("provider")) {
                case "firebase":
                case "firebase.email":
                    if (credentials.optBoolean("forgot", false)) {
                        forgotPassword(credentials.optString("email"),  listener);
                    } else {
                        loginWithEmail(credentials.optString("email"), credentials.optString("pass"), CustomApplication.instance.currentActivity, listener);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * email is a property id. If it resolves to null, onError is called without a null check, so
     * the listener must be non-null on that path. A sent email refreshes the cached user and calls
     * onEmailSent.
     */
    public static void forgotPassword(String email, UserManager.SigninListener listener) {
        PropertyManager.get(email, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String source, Object value) {

                if (value == null) {
                    listener.onError();
                    return;
                }
                String email = value.toString();
                instance.mAuth.sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d("FIREBASE_USER", "signInWithEmail:success");
                                    instance.user = instance.mAuth.getCurrentUser();
                                    if (listener != null) {
                                        listener.onEmailSent();
                                    }
                                } else {
                                    Log.w("FIREBASE_USER", "signInWithEmail:failure", task.getException());
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                }
                            }
                        });
            }
        }, "email");
    }

    /**
     * This signs out through FirebaseAuth directly; the get and set methods below look up the
     * current user each time, so they see the sign-out.
     */
    public static void logout() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * With no signed-in user it returns without any callback, and a successful delete leaves no
     * trace. A failure logs and stores "delete_error" in lastObject; the single-quoted JSON text
     * is accepted by org.json's lenient parser.
     */
    public static void delete() {
        if (instance == null) {
            instance = new FirebaseUserManager();
        }

        try {
            FirebaseUser user = instance.mAuth.getCurrentUser();
            if (user == null) {
                return;
            }
            user.delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FIREBASE_USER", "delete:failure", task.getException());
                                try {
                                    FirebaseManager.lastObject = new JSONObject("{'error':'delete_error'}");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a signed-in user, "id" gives the uid and "email" the address; any other key, or no
     * user, gives null.
     */
    public static Object get(String key) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (key.equals("id")) {
                return user.getUid();
            } else if (key.equals("email")) {
                return user.getEmail();
            }
        }
        return null;
    }

    /**
     * With a user and a key other than id or email the listener is never called, while with no
     * user it is called with null for any key, so the listener must be non-null.
     */
    public static void get(String key, PropertyManager.PropertyListener listener, String source) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (key.equals("id")) {
                listener.onPropertyReady(source, user.getUid());
            } else if (key.equals("email")) {
                listener.onPropertyReady(source, user.getEmail());
            }
        } else {
            listener.onPropertyReady(source, null);
        }
    }

    /**
     * On success the listeners receive the new value, and on failure they receive the task's
     * exception while lastObject gets "password_error" or "email_error". Any other key, or no
     * signed-in user, notifies null; listeners may be null on every path.
     */
    public static void set(String key, Object value, PropertyManager.ListenerRegistration listeners) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (key.equals("password")) {
                user.updatePassword(value.toString())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    if (listeners != null) {
                                        listeners.notify(value);
                                    }
                                } else {
                                    try {
                                        FirebaseManager.lastObject = new JSONObject("{'error':'password_error'}");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (listeners != null) {
                                        listeners.notify(task.getException());
                                    }
                                }
                            }
                        });
            } else if (key.equals("email")) {
                user.updateEmail(value.toString())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    if (listeners != null) {
                                        listeners.notify(value);
                                    }
                                } else {
                                    try {
                                        FirebaseManager.lastObject = new JSONObject("{'error':'email_error'}");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (listeners != null) {
                                        listeners.notify(task.getException());
                                    }
                                }
                            }
                        });
            } else {
                if (listeners != null) {
                    listeners.notify(null);
                }
            }
        } else if (listeners != null) {
            listeners.notify(null);
        }
    }


    /**
     * Both arguments are property ids, resolved one after the other; a null for either calls
     * onError and stops. A successful sign-in caches the current user and calls onLoggedIn, and a
     * failed one calls onError.
     */
    public static void loginWithEmail(String email, String password, AppCompatActivity activity, UserManager.SigninListener listener) {
        PropertyManager.get(email, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String source, Object value) {

                // The listener is used without a null check on this path, unlike in the sign-in
                // callback below.
                if (value == null) {
                    listener.onError();
                    return;
                }
                String stEmail = value.toString();

                PropertyManager.get(password, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
                    @Override
                    public void onPropertyReady(String source, Object value) {

                        if (value == null) {
                            listener.onError();
                            return;
                        }
                        String stPassword = value.toString();
                        instance.mAuth.signInWithEmailAndPassword(stEmail, stPassword)
                                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            Log.d("FIREBASE_USER", "signInWithEmail:success");
                                            instance.user = instance.mAuth.getCurrentUser();
                                            if (listener != null) {
                                                listener.onLoggedIn();
                                            }
                                        } else {
                                            Log.w("FIREBASE_USER", "signInWithEmail:failure", task.getException());
                                            if (listener != null) {
                                                listener.onError();
                                            }
                                        }
                                    }
                                });
                    }
                }, "password");
            }
        }, "email");
    }
}
