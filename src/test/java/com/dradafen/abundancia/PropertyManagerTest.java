/*
 * Exercises PropertyManager as events and direct calls use it. It covers @property values, which
 * PropertyManager.init drops, against @cookie values, which survive it, then the modifiers
 * appended to a reference, references nested in parentheses, and listeners. resolve and resolveKey
 * collect the results that the getters hand to a callback.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrorio.baseproject.app.data.PropertyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PropertyManagerTest {

    @Before
    public void start() {
        App.start();
    }

    @Test
    public void propertiesAndCookies() throws Exception {
        // Setting a value to an empty string and then adding an object leaves the object's JSON
        // text as the whole value, for a property and a cookie alike.
        App.run("[{'function':'set','what':'@property.name','value':'Ana'},{'function':'set','what':'@cookie.city','value':'Lima'},"
                + "{'function':'set','what':'@property.list','value':''},{'function':'add','to':'@property.list','what':{'a':1}},"
                + "{'function':'set','what':'@cookie.visits','value':''},{'function':'add','to':'@cookie.visits','what':{'v':2}}]");
        assertEquals("Ana", PropertyManager.get("@property.name"));
        assertEquals("Lima", PropertyManager.get("@cookie.city"));
        assertEquals("{\"a\":1}", PropertyManager.get("@property.list"));

        // The set after the add still runs, so adding to an unset property does not stop the
        // event.
        App.run("[{'function':'add','to':'@property.fresh','what':{'a':1}},{'function':'set','what':'@property.afterAdd','value':'sí'}]");
        assertEquals("adding to an unset property stores what is added", "{\"a\":1}", PropertyManager.get("@property.fresh").toString());
        assertEquals("sí", PropertyManager.get("@property.afterAdd"));

        PropertyManager.init();
        assertNull(PropertyManager.get("@property.name"));
        assertEquals("Lima", PropertyManager.get("@cookie.city"));
        assertEquals("{\"v\":2}", PropertyManager.get("@cookie.visits"));

        // The cookie holds the path of a real file, so the deletes can be checked against the file
        // itself. Deleting the cookie removes the file, while deleting a property named foto does
        // not.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp/foto.png");
        assertTrue(photo.createNewFile());
        App.run("[{'function':'set','what':'@cookie.foto','value':'" + photo.getPath() + "'},{'function':'set','what':'@property.foto','value':'otra'},"
                + "{'function':'delete','what':'@property.foto'},{'function':'delete','what':'@cookie.city'}]");
        assertNull(PropertyManager.get("@property.foto"));
        assertTrue("deleting a property leaves the cookie's file", photo.exists());
        assertNull(PropertyManager.get("@cookie.city"));
        PropertyManager.init();
        assertNull("a deleted cookie stays deleted", PropertyManager.get("@cookie.city"));
        assertEquals(photo.getPath(), PropertyManager.get("@cookie.foto"));
        App.run("[{'function':'delete','what':'@cookie.foto'}]");
        assertTrue(!photo.exists());
    }

    @Test
    public void nestedReferencesAndModifiers() {
        App.run("[{'function':'set','what':'@property.word','value':'  Abundancia  '},{'function':'set','what':'@property.name','value':'Ana'},"
                + "{'function':'set','what':'@property.n','value':7},{'function':'set','what':'@property.price','value':12.75},"
                + "{'function':'set','what':'@property.field','value':'name'},{'function':'set','what':'@property.data','value':'{\"city\":\"Lima\"}'}]");
        // '  Abundancia  ' has 2 + 10 + 2 = 14 characters. After trim, 0-4 takes characters 0 to
        // 3, Abun. On Ana, 1 gives the character at index 1, n.
        assertEquals(14, resolve("@property.word.length"));
        assertEquals("ABUNDANCIA", resolve("@property.word.trim.upper"));
        assertEquals("ana", resolve("@property.name.lower"));
        assertEquals("Abun", resolve("@property.word.trim.0-4"));
        assertEquals("n", resolve("@property.name.1"));
        assertEquals(10, resolve("@property.n.+3"));
        assertEquals(4, resolve("@property.n.-3"));
        assertEquals(14, resolve("@property.n.*2"));
        // 7 / 2 gives 3.5, not 3, because the division keeps the fraction.
        assertEquals(3.5, resolve("@property.n./2"));
        // 12.75 rounded to one decimal gives 12.8 and to none gives 13, while int cuts it to 12.
        assertEquals(12.8, resolve("@property.price.d1"));
        assertEquals(13, resolve("@property.price.d0"));
        assertEquals(12, resolve("@property.price.int"));
        assertEquals("Lima", resolve("@property.data.json.city"));
        // The inner reference resolves first, to name, which makes @property.name. resolveKey
        // gives that key, and resolve gives its value.
        assertEquals("Ana", resolve("@property.(@property.field)"));
        assertEquals("Hola ANA, tienes 8", resolve("Hola (@property.name.upper), tienes (@property.n.+1)"));
        assertEquals("@property.name", resolveKey("@property.(@property.field)"));
    }

    @Test
    public void listenersAreNotifiedUntilRemoved() {
        ArrayList<Object> heard = new ArrayList<>();
        // The listener is registered on a modified reference and receives the modified value, ANA.
        // Removing it by the base key @property.name with the same tag stops it.
        PropertyManager.addPropertyListener("@property.name.upper", (key, value) -> heard.add(value), "test");
        App.run("[{'function':'set','what':'@property.name','value':'Ana'}]");
        assertEquals(1, heard.size());
        assertEquals("ANA", heard.get(0));
        PropertyManager.removeListener("@property.name", "test");
        App.run("[{'function':'set','what':'@property.name','value':'Luis'}]");
        assertEquals(1, heard.size());
    }

    static Object resolve(String expression) {
        // A one-element array lets the lambda store the value, and the initial text shows up as a
        // mismatch if no callback came.
        Object[] value = {"not resolved"};
        PropertyManager.get(expression, RuntimeEnvironment.getApplication(), (key, v) -> value[0] = v, "test");
        App.idle();
        return value[0];
    }

    static String resolveKey(String expression) {
        Object[] value = {"not resolved"};
        // There is no App.idle here, so getKey must give the key to the callback before it
        // returns.
        PropertyManager.getKey(expression, RuntimeEnvironment.getApplication(), (key, v) -> value[0] = v, "test");
        return (String) value[0];
    }
}
