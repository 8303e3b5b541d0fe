/*
 * Drives the JSON databases through events given to App.run, then checks the results three ways:
 * values put into properties by set or calculate, the rows the goals list shows, and reads made
 * after restart. The four goals added by addGoals fix the numbers traced below. read resolves a
 * reference by setting @property.read to it, so a reference that finds nothing reads as null.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.ralrorio.baseproject.app.data.JsonDataBase;
import com.ralrorio.baseproject.app.data.PropertyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The JSON databases through DatabaseManager, as the runtime's events use them. */
@RunWith(RobolectricTestRunner.class)
public class JsonDataBaseTest {

    @Test
    public void opensWithFilterOrderAndLimitAndCalculates() {
        // The goals are g1 Ahorrar A 10, g2 Leer B 40, g3 Viajar A 70 and g4 Correr A 20. Priority
        // A keeps g1, g3 and g4. Progress descending gives g3 70, g4 20, g1 10. The limit of 2
        // keeps g3 and g4, so the count is 2, the sum is 70 + 20 = 90, and the list shows Viajar
        // then Correr.
        Activity list = addGoals();
        App.run("[{'function':'open','what':'@database.sc_checklist','filter':{'what':'priority','is':'A'},'order':{'field':'progress','type':'desc'},'limit':2},"
                + "{'function':'set','what':'@property.opened','value':'sí'},{'function':'set','what':'@property.afterOpen','value':'@property.opened'},"
                + "{'function':'calculate','collection':'@database.sc_checklist','operation':'length','field':'progress','into':'@property.count'},"
                + "{'function':'calculate','collection':'@database.sc_checklist','operation':'sum','field':'progress','into':'@property.sum'},"
                + "{'function':'refresh'}]");
        // afterOpen copies @property.opened, so it holds sí only if the set before it has already
        // run.
        assertEquals("the functions after open run once, in order", "sí", property("afterOpen"));
        assertEquals(2L, property("count"));
        assertEquals(90.0, property("sum"));
        assertEquals("Viajar", title(list, 0));
        assertEquals("Correr", title(list, 1));
        assertEquals(2, rows(list).getChildCount());

        // This open gives no filter or limit, and all four goals are expected back, so neither is
        // kept from the first open. Titles ascending give Ahorrar, Correr, Leer, Viajar.
        App.run("[{'function':'open','what':'@database.sc_checklist','order':{'field':'title','type':'asc'}},"
                + "{'function':'calculate','collection':'@database.sc_checklist','operation':'average','field':'progress','into':'@property.average'},"
                + "{'function':'calculate','collection':'@database.sc_checklist','operation':'max','field':'progress','into':'@property.max'},"
                + "{'function':'calculate','collection':'@database.sc_checklist','operation':'min','field':'progress','into':'@property.min'},"
                + "{'function':'refresh'}]");
        // The average is (10 + 40 + 70 + 20) / 4 = 35. Max and min give the keys g3 and g1 of the
        // highest and lowest progress, not the values 70 and 10.
        assertEquals(35.0, property("average"));
        assertEquals("g3", property("max"));
        assertEquals("g1", property("min"));
        assertEquals(4, rows(list).getChildCount());
        assertEquals("Ahorrar", title(list, 0));
        assertEquals("Viajar", title(list, 3));
    }

    @Test
    public void collectionsDeletesAndWhatASaveKeeps() {
        addGoals();
        // Only g2 has priority B, so set_field changes only g2. After the restart, g3 reading 70
        // shows that goals outside the filter are untouched, and g2 reading 100 shows that the
        // change was written to file.
        App.run("[{'function':'open','what':'@database.sc_checklist','filter':{'what':'priority','is':'B'}},"
                + "{'function':'collection','what':'@database.sc_checklist','operation':'set_field','field':'progress','parameter':100,'into':'@property.unused'}]");
        restart();
        assertEquals(100, read("@database.sc_checklist.g2.progress"));
        assertEquals(70, read("@database.sc_checklist.g3.progress"));

        // sync runs before the delete, so sc_notes keeps a copy of g1, and the restart proves that
        // the copy was saved.
        App.run("[{'function':'collection','what':'@database.sc_checklist','operation':'sync','into':'@database.sc_notes'},"
                + "{'function':'delete','what':'@database.sc_checklist.g1'}]");
        restart();
        assertEquals("Ahorrar", read("@database.sc_notes.g1.title"));
        assertNull(read("@database.sc_checklist.g1.title"));
        assertEquals("Viajar", read("@database.sc_checklist.g3.title"));

        // Deleting the whole table empties it at once and on file, while its copy in sc_notes
        // remains.
        App.run("[{'function':'delete','what':'@database.sc_checklist'}]");
        assertNull(read("@database.sc_checklist.g3.title"));
        restart();
        assertNull(read("@database.sc_checklist.g3.title"));
        assertEquals("Viajar", read("@database.sc_notes.g3.title"));
    }

    @Test
    public void aNodeKeepsItsOwnFilterAndFindsItsPlaces() {
        addGoals();
        // The node opened with priority A keeps that filter for later changes. g1 stays in after
        // its progress changes, and the new g5, of priority B, is left out, so the count is 3.
        App.run("[{'function':'open','what':'@database.sc_checklist','filter':{'what':'priority','is':'A'}},"
                + "{'function':'set','what':'@database.sc_checklist.g1.progress','value':50},"
                + "{'function':'add','to':'@database.sc_checklist','key':'g5','what':{'title':'Meditar','priority':'B','progress':0}},"
                + "{'function':'calculate','collection':'@database.sc_checklist','operation':'length','field':'progress','into':'@property.count'}]");
        assertEquals("a goal of priority B stays out of the priority A list", 3L, ((Number) property("count")).longValue());

        // cerca lies 0.001 degrees of latitude north of aqui, about 111 m, and lejos lies a full
        // degree north, about 111 km. A limit of 1000 therefore keeps aqui and cerca.
        App.run("[{'function':'set','what':'@database.sc_notes','value':'{\"aqui\":{\"p\":\"40.4168,-3.7038\"},\"cerca\":{\"p\":\"40.4178,-3.7038\"},\"lejos\":{\"p\":\"41.4168,-3.7038\"}}'},"
                + "{'function':'open','what':'@database.sc_notes','filter':{'what':'p','closer_than':1000,'from':'40.4168,-3.7038'}},"
                + "{'function':'calculate','collection':'@database.sc_notes','operation':'length','field':'p','into':'@property.near'}]");
        assertEquals("the point itself and the one 111 m away", 2L, ((Number) property("near")).longValue());

        // The rows are stored as b, a, c. Ordered by t ascending they read a, b, c, so index 0 in
        // the set names a, which becomes a2, and index 2 is c with its tags.
        App.run("[{'function':'set','what':'@database.sc_notes','value':'[{\"t\":\"b\"},{\"t\":\"a\"},{\"t\":\"c\",\"tags\":[\"x\",\"y\"]}]'},"
                + "{'function':'open','what':'@database.sc_notes','order':{'field':'t','type':'asc'}},"
                + "{'function':'set','what':'@database.sc_notes.0','value':'{\"t\":\"a2\"}'}]");
        assertEquals("the first in order is replaced", "a2", read("@database.sc_notes.0.t"));
        assertEquals("y", read("@database.sc_notes.2.tags.1"));
        // After this delete, a2 reads first and c second, so the element removed is b, the one
        // stored first.
        App.run("[{'function':'delete','what':'@database.sc_notes.0'}]");
        assertEquals("a2", read("@database.sc_notes.0.t"));
        assertEquals("c", read("@database.sc_notes.1.t"));
    }

    @Test
    public void anUnknownOrUnreachableTableGivesNothingAndTheEventGoesOn() throws Exception {
        App.start();
        // x and count are given values first, so null afterwards shows that the unknown table
        // replaced them instead of leaving them as they were.
        App.run("[{'function':'set','what':'@property.x','value':'antes'},{'function':'set','what':'@property.x','value':'@database.unknown.a'},"
                + "{'function':'set','what':'@property.count','value':5},"
                + "{'function':'calculate','collection':'@database.unknown','operation':'length','field':'a','into':'@property.count'}]");
        assertNull(property("x"));
        assertNull(property("count"));
        DatabaseManager.readDocument("@database.unknown", null, null, DataObject.class, null, "test", RuntimeEnvironment.getApplication());

        try (MockWebServer server = new MockWebServer()) {
            // The remote table answers with status 500, so its fetch fails, and the event passed
            // to open is still expected to run.
            server.enqueue(new MockResponse().setResponseCode(500));
            server.start();
            JsonDataBase remote = new JsonDataBase("@database.remote", server.url("/remote.json").toString());
            remote.open("@database.remote", null, null, null, new JSONObject(), RuntimeEnvironment.getApplication(),
                    new Event("[{'function':'set','what':'@property.opened','value':'sí'}]", null, RuntimeEnvironment.getApplication()));
            // takeRequest blocks until the fetch arrives. The loop then polls for up to 100 × 50
            // ms = 5 s, calling App.idle each time.
            server.takeRequest();
            for (int i = 0; i < 100 && property("opened") == null; i++) {
                Thread.sleep(50);
                App.idle();
            }
        }
        assertEquals("sí", property("opened"));
    }

    /** Opens the goals list and adds four goals, each under its own key. */
    private static Activity addGoals() {
        App.start();
        Activity list = App.follow("Mis metas");
        String[][] goals = {{"g1", "Ahorrar", "A", "10"}, {"g2", "Leer", "B", "40"}, {"g3", "Viajar", "A", "70"}, {"g4", "Correr", "A", "20"}};
        for (String[] goal : goals) {
            App.run("[{'function':'add','to':'@database.sc_checklist','key':'" + goal[0] + "','what':{'title':'" + goal[1]
                    + "','priority':'" + goal[2] + "','progress':" + goal[3] + "}}]");
        }
        assertEquals(4, rows(list).getChildCount());
        return list;
    }

    /** As a new start of the app would: the databases are read again from files/data. */
    private static void restart() {
        // PropertyManager.init drops @property values, so anything put there before a restart is
        // gone after it.
        App.reset();
        PropertyManager.init();
    }

    private static Object read(String reference) {
        // The reference becomes the value of a set, so the event resolves it and the result is
        // read back from @property.read.
        App.run("[{'function':'set','what':'@property.read','value':'" + reference + "'}]");
        return property("read");
    }

    private static Object property(String name) {
        return PropertyManager.get("@property." + name);
    }

    private static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.scCheckList);
    }

    private static String title(Activity list, int row) {
        // row is an index among the RecyclerView's child views, so it counts only rows that are
        // laid out.
        return ((TextView) rows(list).getChildAt(row).findViewById(R.id.scCheckItemTitle)).getText().toString();
    }
}
