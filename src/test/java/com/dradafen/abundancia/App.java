package com.dradafen.abundancia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Drives the app under Robolectric as Android would: starts it and each activity it asks for. */
public class App {

    /** Starts MainActivity from the manifest and the activity that its start event opens. */
    public static Activity start() {
        reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        return next();
    }

    /** Creates the activity the app asked for last, as the system would. */
    public static Activity next() {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each test is a new start of the app: the singletons a process would lose are dropped. */
    public static void reset() {
        for (String name : new String[]{"com.ralrorio.baseproject.app.data.DatabaseManager",
                "com.ralrorio.baseproject.app.content.ContentLoader",
                "com.ralrorio.baseproject.app.firebase.FirestoreManager",
                "com.ralrorio.baseproject.app.firebase.FirebaseUserManager",
                "com.google.firebase.firestore.FirebaseFirestore",
                "com.google.firebase.auth.FirebaseAuth"}) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
