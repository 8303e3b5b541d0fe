/*
 * Exercises the runtime's Firebase functions by feeding JSON event lists to App.run and reading
 * results back through PropertyManager, so every check passes through the same path resolution the
 * app's events use. The auth test sets email and password as properties, then drives signup, login
 * and logout and reads which outcome event fired from one answer property. The Firestore tests
 * write documents and fields by path, add with a generated id, query with filters, order and
 * limits, listen for changes, read through a receiver and delete, including with the * wildcard.
 * Each test begins with App.start().
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirestoreManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

/** The runtime's Firebase functions, run as the app's events run them, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    @Test
    public void signsUpLogsInAndOut() {
        App.start();
        // Each of the four outcome events writes its own word into @property.answer, so a single
        // property read tells which branch signup or login took.
        String answers = "'onvalid':[{'function':'set','what':'@property.answer','value':'valid'}],"
                + "'oninvalid':[{'function':'set','what':'@property.answer','value':'invalid'}],"
                + "'onexists':[{'function':'set','what':'@property.answer','value':'exists'}],"
                + "'onweakpassword':[{'function':'set','what':'@property.answer','value':'weak'}]";
        String signup = "[{'function':'signup','provider':'firebase','email':'@property.email','pass':'@property.pass'," + answers + "}]";
        String login = "[{'function':'login','provider':'firebase','email':'@property.email','pass':'@property.pass'," + answers + "}]";

        App.run("[{'function':'set','what':'@property.email','value':'ana@example.com'},{'function':'set','what':'@property.pass','value':'secreto1'}]");
        // A first signup with a new email answers valid; repeating it with the same email answers
        // exists; a three-character password then answers weak.
        App.run(signup);
        assertEquals("valid", property("answer"));
        App.run(signup);
        assertEquals("exists", property("answer"));
        App.run("[{'function':'set','what':'@property.email','value':'luis@example.com'},{'function':'set','what':'@property.pass','value':'123'}]");
        App.run(signup);
        assertEquals("weak", property("answer"));

        // Logout runs first, so the login below starts with no user signed in, and the wrong
        // password gives invalid.
        App.run("[{'function':'logout','provider':'firebase'},{'function':'set','what':'@property.email','value':'ana@example.com'},{'function':'set','what':'@property.pass','value':'otra'}]");
        App.run(login);
        assertEquals("invalid", property("answer"));
        App.run("[{'function':'set','what':'@property.pass','value':'secreto1'}]");
        App.run(login);
        assertEquals("valid", property("answer"));
        // @firebase.user.email reads the signed-in user's email; after the logout below, the same
        // read yields null.
        App.run("[{'function':'set','what':'@property.user','value':'@firebase.user.email'}]");
        assertEquals("ana@example.com", property("user"));

        App.run("[{'function':'logout','provider':'firebase'},{'function':'set','what':'@property.user','value':'@firebase.user.email'}]");
        assertNull(property("user"));
    }

    @Test
    public void writesReadsQueriesAndDeletesDocuments() {
        App.start();
        // Writes a whole document g1 as one object, and builds g2 field by field through dotted
        // paths.
        App.run("[{'function':'set','what':'@firebase.firestore.goals.g1','value':{'title':'Ahorrar','progress':10}},"
                + "{'function':'set','what':'@firebase.firestore.goals.g2.title','value':'Viajar'},"
                + "{'function':'set','what':'@firebase.firestore.goals.g2.progress','value':70},"
                + "{'function':'set','what':'@property.title','value':'@firebase.firestore.goals.g2.title'}]");
        assertEquals("Viajar", property("title"));

        App.run("[{'function':'add','to':'@firebase.firestore.goals','what':{'title':'Leer','progress':40}},"
                + "{'function':'set','what':'@property.newId','value':'@firebase.last.id'}]");
        String newId = (String) property("newId");
        assertNotNull(newId);
        App.run("[{'function':'set','what':'@property.title','value':'@firebase.firestore.goals.(@property.newId).title'}]");
        assertEquals("Leer", property("title"));

        // Progress values are now 10, 70 and 40, so more_than '20' keeps 70 and 40 and the opened
        // collection's length is 2.
        App.run("[{'function':'open','what':'@firebase.firestore.goals','filter':{'what':'progress','more_than':'20'}},"
                + "{'function':'set','what':'@property.count','value':'@firebase.firestore.goals.length'}]");
        assertEquals(2, property("count"));
        // Ascending with limit 1 keeps only 10, so sum.progress is 10.0; descending with limit 2
        // keeps 70 and 40, so the sum is 110.0. Sums come back as doubles, while a stored integer
        // reads back as an Integer.
        App.run("[{'function':'open','what':'@firebase.firestore.goals','filter':{'what':'progress','more_than':'5'},'order':{'field':'progress','type':'asc'},'limit':1},"
                + "{'function':'set','what':'@property.lowest','value':'@firebase.firestore.goals.sum.progress'},"
                + "{'function':'open','what':'@firebase.firestore.goals','order':{'field':'progress','type':'desc'},'limit':2},"
                + "{'function':'set','what':'@property.highest','value':'@firebase.firestore.goals.sum.progress'}]");
        assertEquals(10.0, property("lowest"));
        assertEquals(110.0, property("highest"));

        // Setting one field to null clears only that field; g2's progress still reads 70.
        App.run("[{'function':'set','what':'@firebase.firestore.goals.g2.title','value':null},"
                + "{'function':'set','what':'@property.title','value':'@firebase.firestore.goals.g2.title'},"
                + "{'function':'set','what':'@property.progress','value':'@firebase.firestore.goals.g2.progress'}]");
        assertNull(property("title"));
        assertEquals(70, property("progress"));

        // Deleting g1 and reopening the collection drops the count from 3 to 2, and g1's fields
        // then read as null.
        App.run("[{'function':'delete','what':'@firebase.firestore.goals.g1'},{'function':'open','what':'@firebase.firestore.goals'},"
                + "{'function':'set','what':'@property.count','value':'@firebase.firestore.goals.length'},"
                + "{'function':'set','what':'@property.title','value':'@firebase.firestore.goals.g1.title'}]");
        assertEquals(2, property("count"));
        assertNull(property("title"));
    }

    @Test
    public void aListenedFieldRunsItsEvent() {
        App.start();
        App.run("[{'function':'set','what':'@firebase.firestore.goals.g1.progress','value':10},{'function':'set','what':'@property.changes','value':0},"
                + "{'function':'listen','what':'@firebase.firestore.goals.g1.progress','onchanged':[{'function':'increase','what':'@property.changes','by':1}]}]");
        assertEquals(0, property("changes"));
        // A write to another document leaves the count at 0; only the listened field of g1
        // changing fires the event once.
        App.run("[{'function':'set','what':'@firebase.firestore.goals.g2.progress','value':50}]");
        assertEquals(0, property("changes"));
        App.run("[{'function':'set','what':'@firebase.firestore.goals.g1.progress','value':60}]");
        assertEquals(1L, property("changes"));
    }

    @Test
    public void readsTheTokenSubscribesAndTracks() {
        App.start();
        // The token read must be non-empty, setting a topic to true subscribes and runs onsuccess,
        // and track must write an INFO log under the FirebaseAnalytics tag.
        App.run("[{'function':'set','what':'@property.token','value':'@firebase.fcm.token'},"
                + "{'function':'set','what':'@firebase.fcm.topic.novedades','value':true,'onsuccess':[{'function':'set','what':'@property.subscribed','value':'si'}]},"
                + "{'function':'track','name':'goal_added','params':{'goal':{'title':'Ahorrar'},'tab':'tab1','progress':40}}]");
        assertTrue(((String) property("token")).length() > 0);
        assertEquals("si", property("subscribed"));
        boolean logged = false;
        // The log line must hold the event name, the nested goal title and each top-level
        // parameter as key=value, with the number 40 written as 40.0.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.type == Log.INFO && item.msg.contains("goal_added") && item.msg.contains("Ahorrar")
                    && item.msg.contains("tab=tab1") && item.msg.contains("progress=40.0");
        }
        assertTrue(logged);
    }

    @Test
    public void listsOfAQueryHearEachChangeOnce() {
        App.start();
        App.run("[{'function':'set','what':'@firebase.firestore.config.c1.min','value':5},"
                + "{'function':'set','what':'@firebase.firestore.goals.g1','value':{'title':'Ahorrar','progress':10}},"
                + "{'function':'set','what':'@firebase.firestore.goals.g2','value':{'title':'Viajar','progress':70}},"
                + "{'function':'set','what':'@firebase.firestore.tasks.t1.progress','value':10},{'function':'set','what':'@firebase.firestore.tasks.t2.progress','value':70}]");
        ArrayList<String> heard = new ArrayList<>();
        // Deletions are recorded with a leading "-", so receipts and deletions show in one list in
        // the order they arrive.
        DataObjectReceiver list = new DataObjectReceiver() {
            @Override
            public void onDataObjectReceived(String id, Object object) {
                heard.add(id);
            }

            @Override
            public void onDataObjectDeleted(String id) {
                heard.add("-" + id);
            }
        };
        // The is_not operator is not applied to the query, so both goals reach the receiver; the
        // listener is registered under the name goals, which removeListener then drops.
        FirestoreManager.readDocument("@firebase.firestore.goals", json("{'what':'progress','is_not':10}"), null, "goals", DataObject.class, list, "goals");
        // App.idle runs the queued callbacks before the list is checked.
        App.idle();
        assertEquals("an operator the query can't take leaves it unfiltered", Arrays.asList("g1", "g2"), heard);
        FirestoreManager.readDocument("@firebase.firestore.goals", null, null, "silent", DataObject.class, null, "none");
        FirestoreManager.removeListener("goals");

        heard.clear();
        // The filter value can itself be a path: it resolves to config c1.min, which is 5, so both
        // tasks (10 and 70) pass.
        FirestoreManager.readDocument("@firebase.firestore.tasks", json("{'what':'progress','more_than':'@firebase.firestore.config.c1.min'}"), null, "tasks", DataObject.class, list, "tasks");
        App.idle();
        assertEquals(Arrays.asList("t1", "t2"), heard);
        // Reopening tasks through an event with more_than '50' replaces the query the receiver
        // hears, so t1 changing to 20 falls outside it and nothing arrives.
        App.run("[{'function':'open','what':'@firebase.firestore.tasks','filter':{'what':'progress','more_than':'50'}}]");
        heard.clear();
        App.run("[{'function':'set','what':'@firebase.firestore.tasks.t1.progress','value':20}]");
        assertEquals("the list opened again hears only its new query", Arrays.asList(), heard);

        // A wildcard delete of every goal reaches the receiver as one deletion per document, g1
        // then g2.
        App.run("[{'function':'delete','what':'@firebase.firestore.goals.*'}]");
        assertEquals(Arrays.asList("-g1", "-g2"), heard);
    }

    @Test
    public void aSetOnEveryDocumentEndsOnce() {
        App.start();
        // The wildcard set must also finish over a collection with no documents, so the following
        // set of @property.after still runs; g2's progress then reads back 0.
        App.run("[{'function':'set','what':'@firebase.firestore.goals.g1.progress','value':10},{'function':'set','what':'@firebase.firestore.goals.g2.progress','value':70},"
                + "{'function':'set','what':'@firebase.firestore.goals.*.progress','value':0},"
                + "{'function':'set','what':'@firebase.firestore.empty.*.progress','value':0},{'function':'set','what':'@property.after','value':'sí'}]");
        assertEquals("sí", property("after"));
        App.run("[{'function':'set','what':'@property.progress','value':'@firebase.firestore.goals.g2.progress'}]");
        assertEquals(0, property("progress"));
    }

    /**
     * Turns the checked JSONException into an AssertionError, so a malformed filter literal fails
     * the test at once.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static Object property(String name) {
        return PropertyManager.get("@property." + name);
    }
}
