/*
 * Exercises the event functions one by one: each test runs a JSON list through App.run on a
 * freshly started app and reads the resulting @property values through PropertyManager.get.
 * Arithmetic results come back as Long when whole and as Double otherwise, while a value set from
 * a JSON int stays an Integer, which is why some checks use intValue. Functions that wait, such as
 * wait and a loop interval, only continue when the test advances Robolectric's main looper clock.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.ObjectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EventFunctionsTest {

    @Before
    public void start() {
        // Runs before every test, so each one starts from a newly launched app.
        App.start();
    }

    @Test
    public void arithmeticRegexAndDelete() {
        // n = 10; times 3 is 30 (a); divided by 4 is 7.5 (b); plus 2.5 is 10 (c, a Long again);
        // minus 4 is 6. Round takes 2.567 to 2.57 and 2.5 to 3 at 0 decimals, so halves go up.
        // Regex index 1 is the second match, 555-9876. A pattern with no match leaves its target
        // unset, and delete empties a set property.
        App.run("[{'function':'set','what':'@property.n','value':10},{'function':'multiply','what':'@property.n','by':3},"
                + "{'function':'set','what':'@property.a','value':'@property.n'},{'function':'divide','what':'@property.n','by':4},"
                + "{'function':'set','what':'@property.b','value':'@property.n'},{'function':'increase','what':'@property.n','by':2.5},"
                + "{'function':'set','what':'@property.c','value':'@property.n'},{'function':'reduce','what':'@property.n','by':4},"
                + "{'function':'set','what':'@property.p','value':2.567},{'function':'round','what':'@property.p','decimals':2},"
                + "{'function':'set','what':'@property.q','value':2.5},{'function':'round','what':'@property.q','decimals':0},"
                + "{'function':'set','what':'@property.text','value':'Tel 555-1234 y 555-9876'},"
                + "{'function':'regex','what':'@property.text','expression':'\\\\d{3}-\\\\d{4}','index':1,'into':'@property.tel'},"
                + "{'function':'regex','what':'@property.text','expression':'x+','into':'@property.none'},"
                + "{'function':'set','what':'@property.gone','value':'algo'},{'function':'delete','what':'@property.gone'}]");
        assertEquals(30L, property("a"));
        assertEquals(7.5, property("b"));
        assertEquals(10L, property("c"));
        assertEquals(6L, property("n"));
        assertEquals(2.57, property("p"));
        // The test expects 2.68, which is half-up rounding on the decimal text; the double nearest
        // 2.675 lies just below it, so half-up on that double would give 2.67.
        assertEquals("2.68", ObjectUtil.objectToDouble("2.675", 2, 0));
        assertEquals(3, ((Number) property("q")).intValue());
        assertEquals("555-9876", property("tel"));
        assertNull(property("none"));
        assertNull(property("gone"));
    }

    @Test
    public void loopsByCountAndWhileAConditionHolds() {
        // The counted loop takes i from 0 to 3, and the while loop stops when w reaches 4.
        // afterCount of 3 shows that the set after a blocker loop sees the loop's final value, and
        // z of 4 shows that the following sets ran once, after the loop.
        App.run("[{'function':'set','what':'@property.i','value':0},"
                + "{'function':'loop','iterations':3,'blocker':true,'what':[{'function':'increase','what':'@property.i','by':1}]},"
                + "{'function':'set','what':'@property.afterCount','value':'@property.i'},"
                + "{'function':'set','what':'@property.w','value':0},"
                + "{'function':'loop','while':{'what':'@property.w','less_than':'4'},'blocker':true,'what':[{'function':'increase','what':'@property.w','by':1}]},"
                + "{'function':'set','what':'@property.y','value':'@property.w'},{'function':'set','what':'@property.z','value':'@property.y'}]");
        assertEquals(3L, property("afterCount"));
        assertEquals(4L, property("w"));
        assertEquals("the functions after a loop run once, in order", 4L, property("z"));

        App.run("[{'function':'set','what':'@property.v','value':0},"
                + "{'function':'loop','while':{'what':'@property.v','less_than':'2'},'what':[{'function':'increase','what':'@property.v','by':1}]},"
                + "{'function':'set','what':'@property.k','value':'@property.v'},{'function':'set','what':'@property.m','value':'@property.k'}]");
        // Even without blocker, the sets after the loop see its final value: k and then m get 2.
        assertEquals(2L, property("m"));

        App.run("[{'function':'set','what':'@property.zero','value':0},"
                + "{'function':'loop','iterations':0,'blocker':true,'what':[{'function':'increase','what':'@property.zero','by':1}]},"
                + "{'function':'set','what':'@property.afterZero','value':'@property.zero'}]");
        // zero was set from a JSON int and never incremented, so it may still be an Integer;
        // intValue compares it whatever its boxed type.
        assertEquals("a loop of 0 iterations runs none", 0, ((Number) property("afterZero")).intValue());

        App.run("[{'function':'set','what':'@property.t','value':0},"
                + "{'function':'loop','iterations':2,'interval':1,'blocker':true,'what':[{'function':'increase','what':'@property.t','by':1}]},"
                + "{'function':'set','what':'@property.afterInterval','value':'@property.t'}]");
        // With an interval of 1 s, only the first iteration runs before App.run returns. Advancing
        // the looper clock 2 s runs the second iteration and the set after the loop.
        assertEquals("the interval waits on the main looper, not in a sleep", 1L, property("t"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        App.idle();
        assertEquals(2L, property("afterInterval"));
    }

    @Test
    public void waitDoAbortAndPopup() {
        App.run("[{'function':'set','what':'@property.s','value':'antes'},{'function':'wait','seconds':2},{'function':'set','what':'@property.s','value':'después'}]");
        // The wait holds the rest of the list on the main looper clock, so s keeps its first value
        // until 2 s pass.
        assertEquals("antes", property("s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        App.idle();
        assertEquals("después", property("s"));

        App.run("[{'function':'do','what':[{'function':'set','what':'@property.d1','value':'x'},{'function':'set','what':'@property.d2','value':'@property.d1'}]},"
                + "{'function':'set','what':'@property.d3','value':'@property.d2'},"
                + "{'function':'set','what':'@property.stop','value':1},{'function':'abort'},{'function':'set','what':'@property.stop','value':2}]");
        // do runs its own list before the next function, so d3 copies x through d2. abort skips
        // the rest, leaving stop at 1, an Integer from a JSON int.
        assertEquals("x", property("d3"));
        assertEquals(1, property("stop"));

        App.run("[{'function':'popup','dialog':'no_such_dialog'},{'function':'set','what':'@property.after','value':'sí'}]");
        // An unknown dialog name shows nothing and does not stop the list.
        assertEquals("sí", property("after"));
        assertNull(ShadowDialog.getLatestDialog());
        App.run("[{'function':'popup','dialog':'main_dialog'}]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void calendarAndAppValues() {
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Picking now with format yyyy gives the year as text. A pick of 1700000000 with
        // epoch.milliseconds comes back multiplied by 1000, and 86400 read from a property with
        // format epoch comes back unchanged, so a picked number is taken as seconds.
        App.run("[{'function':'calendar','pick':'now','format':'yyyy','into':'@property.now'},"
                + "{'function':'calendar','pick':1700000000,'format':'epoch.milliseconds','into':'@property.ms'},"
                + "{'function':'set','what':'@property.t','value':86400},"
                + "{'function':'calendar','pick':'@property.t','format':'epoch','into':'@property.seconds'},"
                + "{'function':'set','what':'@property.time','value':'@app.time.yyyy'},{'function':'set','what':'@property.stamp','value':'@app.timestamp'},"
                + "{'function':'set','what':'@property.lang','value':'@app.lang'},{'function':'set','what':'@property.iso','value':'@app.lang.iso'},"
                + "{'function':'set','what':'@property.iso3','value':'@app.lang.iso3'},{'function':'set','what':'@property.region','value':'@app.lang.region'},{'function':'set','what':'@property.version','value':'@app.version'},"
                + "{'function':'set','what':'@property.code','value':'@app.version.number'},{'function':'set','what':'@property.uuid','value':'@app.uuid'},"
                + "{'function':'set','what':'@property.os','value':'@app.os.version'}]");
        assertEquals(year, property("now"));
        assertEquals(1700000000000L, property("ms"));
        assertEquals(86400L, property("seconds"));
        assertEquals(year, property("time"));
        // The timestamp is in milliseconds and must be within a minute of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - (Long) property("stamp")) < 60000);
        assertEquals(Locale.getDefault().getDisplayLanguage(), property("lang"));
        assertEquals(Locale.getDefault().getLanguage(), property("iso"));
        assertEquals(Locale.getDefault().getISO3Language(), property("iso3"));
        assertEquals(Locale.getDefault().getCountry(), property("region"));
        assertEquals("1.0", property("version"));
        assertEquals(1, property("code"));
        // The uuid must be lowercase hex in groups of 8-4-4-4-12.
        assertTrue(((String) property("uuid")).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(35, property("os"));
    }

    private static Object property(String name) {
        return PropertyManager.get("@property." + name);
    }
}
