package com.dradafen.abundancia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ralrorio.baseproject.app.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives the app under Robolectric as Android would: starts it, opens the activities it asks for, goes back. */
public class App {
    /**
     * Controllers in start order; the last is the activity on top.
     */
    private static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts MainActivity from the manifest, then shows what its start event opens. */
    public static Activity start() {
        // Singletons are dropped before MainActivity is built, so it starts as in a new process.
        reset();
        stack.clear();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        return show();
    }

    /**
     * Lets the app run, then does what the system would: destroys the activities that finished,
     * creates the app's activities that were started and resumes the one on top; an intent for
     * another app stays for the test to read. Returns the activity on top.
     */
    public static Activity show() {
        boolean topChanged = false;
        while (true) {
            idle();
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    // Only the one that was on top still needs pause and stop; a finished one
                    // below is already stopped.
                    if (i == stack.size()) {
                        finished.pause().stop();
                        topChanged = true;
                    }
                    finished.destroy();
                }
            }
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                // Consumes the intent just peeked, so each started activity is built once.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // If the old top just finished it is already stopped, and the new activity goes
                // straight on top.
                if (!stack.isEmpty() && !topChanged) {
                    top().pause().stop();
                }
                stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
                topChanged = false;
            } else if (topChanged && !stack.isEmpty()) {
                top().restart().resume();
                topChanged = false;
            } else {
                // The loop ends only when no finish, start or resume is left to handle.
                layout();
                return stack.isEmpty() ? null : top().get();
            }
        }
    }

    /** Runs the events (JSON, quotes ' or ") as one of the app's own events, called by the activity on top. */
    public static Activity run(String events) {
        Activity caller = top().get();
        try {
            // The top activity must implement Event.EventCaller, or this cast fails.
            new Event(new JSONArray(events), (Event.EventCaller) caller, caller).execute(null);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return show();
    }

    /** Taps the link of the first tab's page that has this text. */
    public static Activity follow(String label) {
        WebView tab1 = top().get().findViewById(R.id.abundancia1);
        try (InputStream page = tab1.getContext().getAssets().open("cdz/web/Abundancia.zip/tab1.html")) {
            // The label is matched as part of a regex against the exact <a href="..."> form.
            Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + label + "</a>").matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            if (!link.find()) {
                throw new AssertionError("tab1.html has no link " + label);
            }
            // Goes through the WebView's client, the path a tap on the link takes.
            shadowOf(tab1).getWebViewClient().shouldOverrideUrlLoading(tab1, link.group(1));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return show();
    }

    public static Activity back() {
        top().get().onBackPressed();
        return show();
    }

    public static Activity click(View view) {
        view.performClick();
        return show();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private static void layout() {
        if (stack.isEmpty()) {
            return;
        }
        View decor = top().get().getWindow().getDecorView();
        // A fixed 480 by 800 window, so views have sizes before the test reads them.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        idle();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
                // Each class must have a static field named instance, or the test fails.
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
