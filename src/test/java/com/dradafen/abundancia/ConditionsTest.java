/*
 * Tests the "if" of event functions end to end. check wraps a condition around a set of r to
 * "yes", with an else that sets "no", runs it through App and reads r back. Another test calls
 * PropertyManager.checkCondition directly with @field references into a DataObject. A last test
 * checks JsonUtil's dotted-path defaults without starting the app.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;

import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.JsonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "if" of an event function: each operator, and the and / or / else that join them. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {

    @Test
    public void operatorsOnNumbersAndText() {
        App.start();
        // n is a number and word is text, so the cases cover both numeric and text comparison.
        App.run("[{'function':'set','what':'@property.n','value':9},{'function':'set','what':'@property.word','value':'Abundancia'}]");
        // The expectations show that comparison is case-sensitive ("abundancia" is not
        // "Abundancia") and that text order puts "Abundancia" before "abundante", as capital A
        // sorts before lowercase a. In ranges, a bracket facing the number includes that end and
        // one facing away excludes it, so 9 is in [1_9] and ]8_20] but not in [1_9[. A comma list
        // matches exact values.
        String[][] cases = {
                {"'what':'@property.n','is':'9'", "yes"},
                {"'what':'@property.word','is':'abundancia'", "no"},
                {"'what':'@property.n','is_not':'9'", "no"},
                {"'what':'@property.n','less_than':'10'", "yes"},
                {"'what':'@property.n','more_than':'10'", "no"},
                {"'what':'@property.word','less_than':'abundante'", "yes"},
                {"'what':'@property.word','more_than':'abundante'", "no"},
                {"'what':'@property.n','in':'[1_9]'", "yes"},
                {"'what':'@property.n','in':'[1_9['", "no"},
                {"'what':'@property.n','in':']8_20]'", "yes"},
                {"'what':'@property.n','in':'1,5,9'", "yes"},
                {"'what':'@property.word','in':'Paz,Abundancia'", "yes"},
                {"'what':'@property.word','not_in':'Paz,Abundancia'", "no"},
                {"'what':'@property.n','not_in':'[10_20]'", "yes"},
                {"'what':'@property.word','includes':'dan'", "yes"},
                {"'what':'@property.word','starts_with':'Abun'", "yes"},
                {"'what':'@property.word','ends_with':'Abun'", "no"},
        };
        for (String[] c : cases) {
            // The case text is the assertion message, so a failure names its condition.
            assertEquals(c[0], c[1], check(c[0]));
        }
    }

    @Test
    public void andOrElse() {
        App.start();
        App.run("[{'function':'set','what':'@property.n','value':9}]");
        assertEquals("no", check("'what':'@property.n','more_than':'5','and':{'what':'@property.n','less_than':'8'}"));
        assertEquals("yes", check("'what':'@property.n','more_than':'5','and':{'what':'@property.n','less_than':'10'}"));
        assertEquals("yes", check("'what':'@property.n','less_than':'5','or':{'what':'@property.n','is':'9'}"));
        assertEquals("no", check("'what':'@property.n','less_than':'5','or':{'what':'@property.n','is':'8'}"));
        // Each or holds the next condition: 9 is not 1, not 2, then is 9, giving yes.
        assertEquals("yes", check("'what':'@property.n','is':'1','or':{'what':'@property.n','is':'2','or':{'what':'@property.n','is':'9'}}"));
    }

    @Test
    public void nestedConditionsReadTheFieldsOfTheirItem() throws Exception {
        App.start();
        DataObject item = new DataObject();
        item.data = new JSONObject("{'a':'1','b':'2'}");
        Boolean[] result = {null};
        PropertyManager.checkCondition(new JSONObject("{'what':'@field.a','is':'1','and':{'what':'@field.b','is':'2'}}"), item,
                RuntimeEnvironment.getApplication(), r -> result[0] = r);
        // result is filled only if checkCondition calls back before returning; otherwise it stays
        // null and the assertion fails.
        assertEquals(true, result[0]);
    }

    @Test
    public void aFieldPathThatIsNotThereGivesItsDefault() throws Exception {
        JSONObject goal = new JSONObject("{'title':'Ahorrar','plan':'mensual'}");
        // A missing "meta" and a "plan" that is text rather than an object both yield the default.
        assertEquals("ninguna", JsonUtil.optString(goal, "meta.fecha", "ninguna"));
        assertEquals("ninguna", JsonUtil.optString(goal, "plan.fecha", "ninguna"));
        assertEquals(5.0, JsonUtil.optDouble(goal, "meta.valor", 5.0), 0);
    }

    /** Runs a set of "yes" under the condition, with an else that sets "no". */
    private static Object check(String condition) {
        App.run("[{'function':'set','what':'@property.r','value':'yes','if':{" + condition
                + ",'else':[{'function':'set','what':'@property.r','value':'no'}]}}]");
        Object result = PropertyManager.get("@property.r");
        // r is cleared, so a case where neither branch runs reads null rather than the previous
        // answer.
        App.run("[{'function':'set','what':'@property.r','value':null}]");
        return result;
    }
}
