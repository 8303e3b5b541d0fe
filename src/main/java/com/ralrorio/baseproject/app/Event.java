/*
 * Runs a JSON script of steps one at a time, where each step names an operation and may carry a
 * delay and a condition. The constructor turns the input into a JSONArray, and execute resets the
 * per-run state before starting the chain through prepareNextFunction. Each step goes from
 * prepareNextFunction to checkConditionsAfter, which may delay it, then to checkConditions, which
 * evaluates any "if" asynchronously through PropertyManager, then to doFunction, which dispatches
 * on the step's name. The next step starts only when the current one calls prepareNextFunction,
 * either at the end of doFunction or from an asynchronous callback. Sub-scripts such as "else",
 * "do" and "onsuccess" run as child Event instances, and the inner Loop class re-runs a child
 * Event.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralrorio.baseproject.app.content.ShareManager;
import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirestoreManager;
import com.ralrorio.baseproject.app.media.CustomMediaPlayer;
import com.ralrorio.baseproject.util.DateUtil;
import com.ralrorio.baseproject.util.ImageUtil;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.CustomApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance keeps mutable run state (index, flags, listener), so it runs one script at a time;
 * calling execute again restarts the same array from its first step.
 */
public class Event {

    /**
     * doFunction compares the index that Util.indexOf returns for a step's name against these
     * codes, so each code must equal the position of its name in functionNames; adding an
     * operation means adding both at the same position.
     */
    final public static byte NOOP = 0;
    final public static byte GOTO = 1;
    final public static byte BACK = 2;
    final public static byte PLAY = 3;
    final public static byte STOP = 4;
    final public static byte SET = 5;
    final public static byte POPUP = 6;
    final public static byte REFRESH = 7;
    final public static byte OPEN = 8;
    final public static byte ABORT = 9;
    final public static byte SIGNUP = 10;
    final public static byte LOGIN = 11;
    final public static byte LOGOUT = 12;
    final public static byte FINISH = 13;
    final public static byte ADD = 14;
    final public static byte MULTIPLY = 15;
    final public static byte DIVIDE = 16;
    final public static byte INCREASE = 17;
    final public static byte REDUCE = 18;
    final public static byte DELETE = 19;
    final public static byte ROUND = 20;
    final public static byte BROWSER = 21;
    final public static byte INTERSTITIAL = 22;
    final public static byte REWARD = 23;
    final public static byte PURCHASE = 24;
    final public static byte TRACK = 25;
    final public static byte CAMERA = 26;
    final public static byte FILE = 27;
    final public static byte UPLOAD = 28;
    final public static byte WAIT = 29;
    final public static byte LOOP = 30;
    final public static byte CALENDAR = 31;
    final public static byte CALL = 32;
    final public static byte START = 33;
    final public static byte END = 34;
    final public static byte LISTEN = 35;
    final public static byte ADDRESS = 36;
    final public static byte REQUEST = 37;
    final public static byte DOWNLOAD = 38;
    final public static byte SHARE = 39;
    final public static byte REGEX = 40;
    final public static byte RESIZE = 41;
    final public static byte CALCULATE = 42;
    final public static byte COLLECTION = 43;
    final public static byte DO = 44;
    final public static byte API = 45;
    final public static byte RESTART = 46;

    /**
     * Same order as the byte codes above; for example "set" sits at index 5, which matches SET,
     * and a name that matches no case in doFunction reaches its default branch and only advances
     * the chain.
     */
    final public static String [] functionNames = new String[]{
            "noop",
            "goto",
            "back",
            "play",
            "stop",
            "set",
            "popup",
            "refresh",
            "open",
            "abort",
            "signup",
            "login",
            "logout",
            "finish",
            "add",
            "multiply",
            "divide",
            "increase",
            "reduce",
            "delete",
            "round",
            "browser",
            "interstitial",
            "reward",
            "purchase",
            "track",
            "camera",
            "file",
            "upload",
            "wait",
            "loop",
            "calendar",
            "call",
            "start",
            "end",
            "listen",
            "address",
            "request",
            "download",
            "share",
            "regex",
            "resize",
            "calculate",
            "collection",
            "do",
            "api",
            "restart"
    };

    /**
     * execute stores one of these per run; prepareNextFunction clears the field before calling it,
     * so each run reports through at most one of the two methods.
     */
    public interface EventListener{
        void onSuccess();
        void onFailed();
    }

    /**
     * The element that started the event; it is passed on to PropertyManager, showModal and child
     * events so that their results can be written back to it.
     */
    public interface EventCaller
    {
        void setElementProperty(String property, Object result);
    }

    /**
     * Static cache of the functions.json content, filled on the first getEvent call and then
     * shared by every instance.
     */
    private static JSONObject functionFile;
    /**
     * Stays null when the constructor receives another type or an unparsable string;
     * prepareNextFunction then throws on length(), and the catch there reports onFailed.
     */
    JSONArray functions;
    /**
     * Points at the next step to run; it is advanced before the current step runs, which is why
     * ABORT can end the script by setting it to the array length.
     */
    int currentIndex = 0;
    /**
     * Set by kill and never cleared by execute, so a killed instance that is executed again
     * returns at once without calling its listener.
     */
    boolean shouldAbortExecution = false;
    boolean shouldPreventPageLoading = false;
    boolean shouldPreventWebNavigation = false;
    /**
     * Creation time in milliseconds as text, used as the lookup key that WAIT and Loop pass to
     * PropertyManager.get.
     */
    String tag = ""+System.currentTimeMillis();
    String propertyKey;

    EventListener eventListener;
    EventCaller eventCaller;
    Context context;

    /*
     * Event
     */

    public Event(Object function, Event.EventCaller eventCaller, Context context)
    {
        // Normalises the three accepted inputs: a single JSONObject becomes a one-element array, a
        // string beginning with "[" is parsed as an array, any other string is parsed as one
        // object, and a JSONArray is used as it is.
        if(function instanceof JSONObject)
        {
            functions = new JSONArray();
            functions.put(function);
        }
        else if(function instanceof String)
        {
            try {
                if (((String)function).startsWith("["))
                    functions = new JSONArray((String)function);
                else {
                    functions = new JSONArray();
                    functions.put(new JSONObject((String) function));
                }
            }catch (Exception e){e.printStackTrace();}
        }
        else if(function instanceof JSONArray)
            functions = (JSONArray)function;

        this.eventCaller = eventCaller;
        this.context = context;
    }

    /**
     * Returns the named script from functions.json, loaded through Util.openJSON on the first
     * call. Objects and arrays come back re-parsed from their text, so a caller that edits the
     * result does not change the cached file. Other values are returned as stored, an absent name
     * yields null from opt, and any exception yields null.
     */
    public static Object getEvent(String name, Context context)
    {
        try {
            if(functionFile==null)
                functionFile = Util.openJSON(context, "functions.json");

            Object object= functionFile.opt(name);
            if(object instanceof JSONObject)
                return new JSONObject(object.toString());
            else if(object instanceof JSONArray)
                return new JSONArray(object.toString());
            return functionFile.opt(name);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * prepareNextFunction checks the flag before each step, so a step already in flight still
     * finishes, but no further step starts and the listener is never called; a running Loop also
     * reads it before each iteration.
     */
    public void kill()
    {
        shouldAbortExecution = true;
    }

    public boolean shouldPreventPageLoading()
    {
        return shouldPreventPageLoading;
    }

    public boolean shouldPreventWebNavigation()
    {
        return shouldPreventWebNavigation;
    }

    /**
     * Resets the index and both prevention flags but not the abort flag, then starts the first
     * step.
     */
    public void execute(EventListener eventListener)
    {
        currentIndex = 0;
        this.eventListener = eventListener;
        shouldPreventPageLoading = false;
        shouldPreventWebNavigation = false;
        prepareNextFunction();
    }

    /*
     * PROCESS
     */

    public void prepareNextFunction()
    {
        try{
            // A killed run stops here silently, without reaching either listener method.
            if(shouldAbortExecution)
                return;

            // Once every step has run, the listener is detached before onSuccess so that a later
            // call along another path cannot report a second time.
            if(currentIndex>=functions.length())
            {
                if(eventListener!=null)
                {
                    final EventListener localListener = eventListener;
                    eventListener = null;
                    localListener.onSuccess();
                }
                return;
            }

            JSONObject function = functions.getJSONObject(currentIndex);
            // The index moves past this step before it runs, so any callback of this step that
            // calls prepareNextFunction starts the following one.
            currentIndex++;

            checkConditionsAfter(function);
        }
        catch (Exception e){
            e.printStackTrace();
            if(eventListener!=null)
            {
                final EventListener localListener = eventListener;
                eventListener = null;
                localListener.onFailed();
            }
        }
    }

    /**
     * A "wait" value is read in seconds as a double, so 1.5 sleeps 1500 ms. The sleep happens on a
     * new thread, and the rest of this step, including its condition and operation, also runs on
     * that thread. An exception here is only logged, and the remaining steps are not started.
     */
    private void checkConditionsAfter(final JSONObject function)
    {
        if(function.has("wait"))
        {
            new Thread(){
                public void run() {

                    try {
                        Thread.sleep((long)(function.getDouble("wait")*1000));
                        checkConditions(function);
                    }catch (Exception e){e.printStackTrace();}
                }
            }.start();
        }
        else
            checkConditions(function);
    }

    /**
     * Without "if", the step runs directly. With it, the condition is resolved asynchronously:
     * true leads to the "and" chain if present, otherwise to the operation; false leads to the
     * "or" chain if present, otherwise to the "else" script, otherwise to the next step. For
     * example {"if":{...,"or":{...}}} tries the "or" condition only after the first one is false.
     */
    private void checkConditions(final JSONObject function)
    {
        try {
            if(function.has("if"))
            {
                final JSONObject functionIF = function.getJSONObject("if");

                PropertyManager.checkCondition(functionIF, context, new PropertyManager.ConditionListener() {
                    @Override
                    public void onConditionResult(boolean result) {

                        try{

                                if(result)
                                {
                                    if(functionIF.has("and"))
                                        nestedCondition(function, functionIF.getJSONObject("and"));
                                    else
                                        doFunction(function);
                                }
                                else {
                                    if(functionIF.has("or"))
                                        nestedCondition(function, functionIF.getJSONObject("or"));
                                    else {

                                        if(functionIF.has("else"))
                                        {
                                            // "else" may be an object, string or array, and it
                                            // runs as a child Event with the same caller. Either
                                            // outcome resumes this event's next step, so the
                                            // guarded operation itself is skipped.
                                            new Event(function.getJSONObject("if").get("else"), eventCaller, context).execute(new EventListener() {
                                                @Override
                                                public void onSuccess() {
                                                    prepareNextFunction();
                                                }

                                                @Override
                                                public void onFailed() {
                                                    prepareNextFunction();
                                                }
                                            });
                                        }
                                        else
                                            prepareNextFunction();
                                    }
                                }

                        }catch (Exception e){
                            // An error while choosing a branch skips this step and continues with
                            // the next one.
                            e.printStackTrace();
                            prepareNextFunction();
                        }
                    }
                });

            }
            else
                doFunction(function);
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Walks the and/or chain recursively, one asynchronous check per level. A true result follows
     * "and" if present and otherwise runs the step, even when "or" exists; a false result follows
     * "or" if present and otherwise uses "else". For example, with A carrying "and":B, A true and
     * B false ends in the "else" script.
     */
    private void nestedCondition(final JSONObject function, final JSONObject nestedFunction)
    {
        try {

            PropertyManager.checkCondition(nestedFunction, context, new PropertyManager.ConditionListener() {
                @Override
                public void onConditionResult(boolean result) {

                    try{
                        // The fallback script always comes from the top-level "if" object, not
                        // from the nested condition.
                        JSONObject jsonObject = function.getJSONObject("if");

                        if(result)
                        {
                            if(nestedFunction.has("and"))
                                nestedCondition(function, nestedFunction.getJSONObject("and"));
                            else
                                doFunction(function);
                        }
                        else {
                            if(nestedFunction.has("or"))
                                nestedCondition(function, nestedFunction.getJSONObject("or"));
                            else {
                                if(jsonObject.has("else"))
                                {
                                    new Event(jsonObject.get("else"), eventCaller, context).execute(new EventListener() {
                                        @Override
                                        public void onSuccess() {
                                            prepareNextFunction();
                                        }

                                        @Override
                                        public void onFailed() {
                                            prepareNextFunction();
                                        }
                                    });
                                }
                                else
                                    prepareNextFunction();
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        prepareNextFunction();
                    }
                }
            });

        }catch (Exception e){
            // An exception thrown by checkCondition itself is only logged, and the chain does not
            // advance from here.
            e.printStackTrace();
        }
    }

    /**
     * Operations that end with break fall through to the prepareNextFunction call at the bottom,
     * so the chain continues at once. Operations that return (SET, OPEN, ADD, RESIZE, CALENDAR,
     * DO, and CALCULATE, COLLECTION and WAIT when their inputs are present, plus a blocking LOOP)
     * must advance the chain from their own callbacks. ADD, COLLECTION and CALENDAR receive this
     * Event as an argument, and resuming the chain rests with the code they call.
     */
    private void doFunction(final JSONObject function)
    {
        try {
           // A step without a "function" key throws here; the catch below only logs it, and the
           // step is then skipped through the final prepareNextFunction.
           int operation = Util.indexOf(function.getString("function"), functionNames);

           switch (operation)
           {
               case NOOP: break;

               case GOTO:

                   // Both flags record that this event navigated, so the code that triggered it
                   // can query shouldPreventWebNavigation and shouldPreventPageLoading and skip
                   // its own navigation or page load.
                   shouldPreventWebNavigation = true;
                   gotoPage(function.getString("view"), context);
                   shouldPreventPageLoading = true;
                   break;

               case BACK:

                   shouldPreventWebNavigation = true;
                   CustomApplication.instance.goBack();
                   shouldPreventPageLoading = true;

                   break;

               case PLAY: playAudio(function, context); break;
               case STOP: CustomMediaPlayer.stopAudio(function.optString("what"));break;

               // SET resolves "what" to a property key and "value" to a value, registers a
               // one-shot listener on that key, and then posts the write to the main looper. The
               // listener runs "onerror" or "onsuccess" as fire-and-forget child events, removes
               // itself, and advances the chain. A missing "value" makes value.toString() throw,
               // so the step is skipped.
               case SET:
               {
                   //SET FUNCTION
                   final String what = function.optString("what");
                   Object value = function.opt("value");
                   // The literal text "null" is treated as a real null, which sets the property to
                   // null.
                   if(value.toString().equals("null"))
                       value = null;
                   final Object finalValue = value;

                   if(what!=null)
                   {
                       PropertyManager.getKey(what, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
                           @Override
                           public void onPropertyReady(String key, Object object) {

                               final String finalKey = object.toString();
                               PropertyManager.get(finalValue, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
                                   @Override
                                   public void onPropertyReady(String key, Object object) {

                                       try {

                                           // The listener is registered under the id that the
                                           // value lookup passed back as key, and the same id is
                                           // used to remove it afterwards.
                                           PropertyManager.addPropertyListener(finalKey, new PropertyManager.PropertyListener() {
                                               @Override
                                               public void onPropertyReady(String key, Object object) {

                                                   try {

                                                       if (object instanceof Exception) {

                                                           //ERROR
                                                           if (function.has("onerror"))
                                                               new Event(function.get("onerror"), eventCaller, context).execute(null);
                                                       } else {
                                                           //SUCCESS
                                                           if (function.has("onsuccess"))
                                                               new Event(function.get("onsuccess"), eventCaller, context).execute(null);
                                                       }

                                                   } catch (Exception e) {
                                                   }

                                                   PropertyManager.removeListener(finalKey, key);
                                                   prepareNextFunction();

                                               }
                                           }, key);

                                           // Posting defers the write until after the listener
                                           // above is registered, so the listener observes the
                                           // result of this set.
                                           new Handler(Looper.getMainLooper()).post(new Runnable() {
                                               @Override
                                               public void run() {
                                                   PropertyManager.set(finalKey, object, eventCaller, CustomApplication.instance.getApplicationContext());
                                               }
                                           });

                                       }catch (Exception e){e.printStackTrace();}

                                   }
                               }, "event");

                           }
                       }, "what");
                       return;
                   }
               }
               break;

               case FINISH:
               {
                   // FINISH sets both flags so the caller does not load a page while the current
                   // section closes.
                   shouldPreventWebNavigation = true;
                   shouldPreventPageLoading = true;
                   CustomApplication.instance.shouldFinishCurrentSection();
               }
               break;

               case REFRESH: shouldPreventWebNavigation = true;CustomApplication.instance.refresh(null); break;
               // POPUP hands the whole step and the caller to showModal and blocks both page
               // loading and web navigation.
               case POPUP:shouldPreventWebNavigation = true;CustomApplication.instance.showModal(function, eventCaller);shouldPreventPageLoading = true;break;
               // OPEN returns because open() decides when to advance the chain, and for
               // "@database" sources it hands this Event onward.
               case OPEN: open(function, context);return;
               case REWARD:break;
               case BROWSER:shouldPreventWebNavigation = true;CustomApplication.instance.openBrowser(function.getString("url"));break;

               case LOGIN:UserManager.login(function, context); break;
               case SIGNUP:UserManager.signup(function, context); break;
               case LOGOUT:UserManager.logout(function); break;
               // Setting the index to the array length makes the prepareNextFunction call at the
               // bottom report onSuccess. For example, an ABORT run as the second of five steps
               // moves the index from 2 to 5, and the remaining three steps are skipped.
               case ABORT:shouldPreventWebNavigation = true;currentIndex = functions.length(); break;

               case ADD:
               {
                   // "what" is re-parsed from its text into a JSONObject; a missing value or the
                   // literal "null" leads to an exception, which skips the step.
                   Object what = function.opt("what");
                   if(what.toString().equals("null"))
                       what = null;

                   PropertyManager.add(new JSONObject(what.toString()), function.optString("key", null), function.optString("to"), this);
               }
               return;

               // These ObjectUtil operations are called and the chain continues right away,
               // without waiting for any result.
               case MULTIPLY: {ObjectUtil.multiply(CustomApplication.instance.getApplicationContext(), function);}break;
               case DIVIDE:{ObjectUtil.divide(CustomApplication.instance.getApplicationContext(), function);}break;
               case INCREASE:{ObjectUtil.increase(CustomApplication.instance.getApplicationContext(), function);}break;
               case REDUCE:{ObjectUtil.reduce(CustomApplication.instance.getApplicationContext(), function);}break;
               case DELETE:PropertyManager.delete(function.optString("what"), eventCaller);break;
               case ROUND:{ObjectUtil.round(CustomApplication.instance.getApplicationContext(), function);}break;

               // CALCULATE needs "collection", "operation" and "field"; without them it falls
               // through and simply advances. It resolves the target key, the collection key and
               // the optional "parameter", registers a one-shot listener on the target key, and
               // then starts DatabaseManager.calculate; that listener advances the chain.
               case CALCULATE: {


                   if(function.has("collection") && function.has("operation") && function.has("field"))
                   {
                   PropertyManager.getKey(function.optString("into", null), CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
                       @Override
                       public void onPropertyReady(String key, Object object) {

                           // When "into" resolves to null, the result is written under the key
                           // "calculate".
                           final String finalKey = object==null?"calculate":object.toString();
                           try{
                               PropertyManager.getKey(function.getString("collection"), context, new PropertyManager.PropertyListener() {
                                   @Override
                                   public void onPropertyReady(String key, Object object) {

                                       final String collection = object.toString();
                                       try{

                                           PropertyManager.get(function.optString("parameter", null), context, new PropertyManager.PropertyListener() {
                                               @Override
                                               public void onPropertyReady(String key, Object object) {

                                                   try{
                                                       final String par = object!=null?object.toString():null;

                                                       //CREATE LISTENER THAT WILL CAPTURE RESULT OF THE CALCULATE FUNCTION
                                                       PropertyManager.addPropertyListener(finalKey, new PropertyManager.PropertyListener() {
                                                           @Override
                                                           public void onPropertyReady(String key, Object object) {

                                                               PropertyManager.removeListener(finalKey, key);
                                                               prepareNextFunction();
                                                           }
                                                       }, key);

                                                       DatabaseManager.calculate(function.getString("operation"), par, collection, function.getString("field"), finalKey, CustomApplication.instance.getApplicationContext());

                                                   }catch (Exception e){prepareNextFunction();}

                                               }
                                           }, "parameter");

                                       }catch (Exception e){}

                                   }
                               }, "collection_calculate");

                           }catch (Exception e){prepareNextFunction();}
                       }
                   }, "into");
                   return;
                   }

               }break;

               // COLLECTION needs "what" and "into" and otherwise falls through. It resolves the
               // target key (defaulting to "calculate"), the collection key and the parameter, and
               // then hands everything to PropertyManager.collection with "operation" defaulting
               // to "sync".
               case COLLECTION: {


                   if(function.has("what") && function.has("into"))
                   {
                       // Captured because inside the anonymous listeners below, this refers to the
                       // listener rather than the Event.
                       final Event collectionEvent = this;

                       PropertyManager.getKey(function.optString("into", null), CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
                           @Override
                           public void onPropertyReady(String key, Object object) {

                               final String finalKey = object==null?"calculate":object.toString();
                               try{
                                   PropertyManager.getKey(function.getString("what"), context, new PropertyManager.PropertyListener() {
                                       @Override
                                       public void onPropertyReady(String key, Object object) {

                                           final String collection = object.toString();
                                           try{

                                               PropertyManager.get(function.opt("parameter"), context, new PropertyManager.PropertyListener() {
                                                   @Override
                                                   public void onPropertyReady(String key, Object object) {

                                                       try{

                                                           PropertyManager.collection(collection, function.optString("operation", "sync"), finalKey, function.optString("field", null), object,collectionEvent, CustomApplication.instance.getApplicationContext());
                                                       }catch (Exception e){prepareNextFunction();}
                                                   }
                                               }, "parameter");

                                           }catch (Exception e){}

                                       }
                                   }, "collection_calculate");

                               }catch (Exception e){prepareNextFunction();}
                           }
                       }, "into");
                       return;
                   }
               }break;

               case REGEX:
               {
                   ObjectUtil.regex(CustomApplication.instance.getApplicationContext(), function);
               }
               break;

               case RESIZE:
               {
                   resize(CustomApplication.instance.getApplicationContext(), function);
               }
               // RESIZE returns because resize() advances the chain once the image has been
               // handled or skipped.
               return;

               case SHARE: {shouldPreventWebNavigation = true; ShareManager.share(function.optString("what"), context);}break;

               case UPLOAD: break;

               case PURCHASE: {}break;

               case CALENDAR:
               {
                   DateUtil.showCalendarDialog(context, function, this);
               }
               return;

               // "seconds" is resolved through PropertyManager and then converted to a delay, so
               // "2.5" waits 2500 ms before the next step. A value that does not parse as a
               // number, or a callback thread that has no Looper for new Handler(), lands in the
               // catch and advances at once. A step with no "seconds" falls through and advances
               // immediately.
               case WAIT:

                   Object wait = function.opt("seconds");
                   if(wait!=null)
                   {

                       PropertyManager.get(wait.toString(), context, new PropertyManager.PropertyListener() {
                           @Override
                           public void onPropertyReady(String key, Object object) {

                               try{
                                   new Handler().postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           prepareNextFunction();
                                       }
                                   }, (long)(Double.parseDouble(object.toString())*1000));
                               }catch (Exception e){
                                   prepareNextFunction();
                               }

                           }
                       }, tag);
                       return;
                   }
               break;

               case LOOP:
               {
                   // The Loop starts itself from its constructor. With "blocker" true, the parent
                   // waits until Loop.end resumes it; otherwise the loop keeps running while the
                   // chain continues with the next step.
                   new Loop(this, function);
                   if(function.optBoolean("blocker", false))
                       return;
               }
               break;

               case LISTEN:
               {
                   //Adiciona um listener a uma propriedade
                   PropertyManager.addListenerFunction(function, eventCaller);
               }
               break;

               case START: break;

               case END: break;

               case DO:

                   // The child run copies only shouldPreventPageLoading back to this event, not
                   // shouldPreventWebNavigation. Either outcome continues with the next step.
                   Event doEvent = new Event(function.opt("what"), eventCaller, context);
                   doEvent.execute(new EventListener() {
                       @Override
                       public void onSuccess() {

                           if(doEvent.shouldPreventPageLoading)
                               shouldPreventPageLoading = true;

                               prepareNextFunction();

                       }

                       @Override
                       public void onFailed() {

                           if(doEvent.shouldPreventPageLoading)
                               shouldPreventPageLoading = true;

                           prepareNextFunction();
                       }
                   });
                   return;

               case RESTART:
               {
                   CustomApplication.instance.restart();
               }
               break;

               default:break;
           }

           // TRACK has no case in the switch, so it passes through the default branch and is
           // handled here before the chain advances.
           if(operation==TRACK)
               AnalyticsManager.track(function);

        }catch (Exception e){e.printStackTrace();}

        // Reached by every operation that breaks, and after any exception in the switch, so a
        // failing step is skipped rather than stopping the run.
        prepareNextFunction();
    }

    /**
     * Acts as the listener of its own child Event: each success schedules the next iteration, and
     * a failure ends the loop.
     */
    private class Loop implements EventListener{

        /**
         * Starts at -1 so that the first call to next() raises it to 0.
         */
        long currentIteration;
        /**
         * -1 means no count limit; the loop then ends only through "while", kill or a failed
         * iteration.
         */
        long maxIterations;
        /**
         * Minimum time in milliseconds between the starts of two iterations; 0 means no spacing.
         */
        long interval = 0;
        long iterationStart;
        boolean blocker;
        JSONObject runCondition;
        Event whatEvent;
        Event parentEvent;

        public Loop(Event parentEvent, final JSONObject function)
        {
            this.parentEvent = parentEvent;
            blocker = function.optBoolean("blocker", false);

            Object what = function.opt("what");
            // With nothing to run, the loop ends at once, which releases a blocking parent.
            if(what==null){
                end();
                return;
            }

            currentIteration = -1;
            runCondition = function.optJSONObject("while");
            // One child Event is reused for every iteration; its execute resets the index each
            // time.
            whatEvent = new Event(what, eventCaller, context);

            Object iterations = function.opt("iterations");

            if(iterations!=null)
            {
                PropertyManager.get(iterations.toString(), context, new PropertyManager.PropertyListener() {
                    @Override
                    public void onPropertyReady(String key, Object object) {


                        try{
                            // With "iterations" 3, next() runs the body at counts 0, 1 and 2 and
                            // ends at 3. A value that does not parse as a long becomes 0, so the
                            // body never runs.
                            maxIterations = Long.parseLong(object.toString());
                        }catch (Exception e){maxIterations = 0;}

                        getInterval(function);
                    }
                }, tag);
            }
            else
            {
                maxIterations = -1;
                getInterval(function);
            }
        }

        private void getInterval(final JSONObject function)
        {
            Object obj = function.opt("interval");

            if(obj!=null)
            {
                PropertyManager.get(obj.toString(), context, new PropertyManager.PropertyListener() {
                    @Override
                    public void onPropertyReady(String key, Object object) {

                        try{
                            // The interval is given in seconds, so 0.5 becomes 500 ms; a value
                            // that does not parse leaves 0.
                            interval = (long)(Double.parseDouble(object.toString())*1000);
                        }catch (Exception ignored){}

                        next();
                    }
                }, tag);
            }
            else
                next();
        }

        private void next()
        {

            // The start time is recorded before each iteration so that onSuccess can measure how
            // long it took.
            iterationStart = System.currentTimeMillis();
            //Avança um
            if(++currentIteration>=maxIterations && maxIterations>=0)
                end();
            else if(shouldAbortExecution)
            {
                // Killing the child stops its remaining steps as well as the loop.
                whatEvent.kill();
                end();
            }
            else
            {
                if(runCondition==null)
                    whatEvent.execute(this);
                else
                {
                    final Loop loopInstance = this;
                    PropertyManager.checkCondition(runCondition, context,new PropertyManager.ConditionListener() {
                        @Override
                        public void onConditionResult(boolean result) {

                            try{

                                if(result)
                                {
                                    whatEvent.execute(loopInstance);
                                    return;
                                }
                                end();
                                return;
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Reached only when the try above throws; it advances the parent's
                            // chain directly, whatever the value of blocker.
                            prepareNextFunction();
                        }
                    });
                }
            }
        }

        /**
         * Only a blocking loop resumes the parent here, because a non-blocking parent already
         * moved on when doFunction finished the LOOP step.
         */
        private void end()
        {
            if(parentEvent!=null && blocker)
                parentEvent.prepareNextFunction();
        }

        @Override
        public void onSuccess() {

            // Spacing counts from the start of the iteration: with a 1000 ms interval, an
            // iteration that took 300 ms is followed by a 700 ms delay, and one that took 1200 ms
            // continues at once.
            if(interval>0)
            {
                long spentTime = System.currentTimeMillis()-iterationStart;

                if(spentTime<interval)
                {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            next();
                        }
                    }, interval - spentTime);
                    return;
                }
            }

            next();
        }

        /**
         * A single failed iteration ends the whole loop.
         */
        @Override
        public void onFailed() {
            end();
        }
    }

    /**
     * A view beginning with "@" is passed to gotoReference as it stands; any other view is looked
     * up as a Page and navigated to.
     */
    public void gotoPage(String view, Context context)
    {
        if(view.startsWith("@")) {
            CustomApplication.instance.gotoReference(view);
            return;
        }

        Page page = Page.getPage(view, context);
        CustomApplication.instance.gotoPage(page);
    }

    public void open(final JSONObject function, final Context context)
    {
        try {

            String what = function.optString("what", null);

            if(what==null)
            {
                prepareNextFunction();
                return;
            }

            final Event callingEvent = this;
            PropertyManager.getKey(what, context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object object) {

                    String source = (String)object;

                    if(source.startsWith("@firebase.firestore"))
                    {
                        FirestoreManager.open(source, function.optJSONObject("filter"), function.optJSONObject("order"), function.opt("limit"), context);
                        prepareNextFunction();
                    }
                    else if(source.startsWith("@database"))
                    {
                        DatabaseManager.open(source, function.opt("filter"), function.optJSONObject("order"), function.opt("limit"), function, context,callingEvent);
                    }
                    else
                        prepareNextFunction();
                }
            }, "openfunction");

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /*
     * Supporting Methods
     */

    private void playAudio(final JSONObject function, final Context context){

        try {
            // The audio path is resolved before playing, with "loop" false by default; PLAY falls
            // through in doFunction, so the chain does not wait for playback or for this lookup.
            PropertyManager.get(function.optString("what"), context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object object) {

                    CustomMediaPlayer.playAudio((String)object, function.optBoolean("loop", false), context);
                }
            }, null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Without "what", the step only advances. Otherwise the listener below acts as a small state
     * machine keyed by each lookup's name, moving from "what" to "width" to "max_width" to
     * "quality" while skipping options that are absent, and then resizes and advances the chain.
     */
    public void resize(Context context, final JSONObject function)
    {
        String what = function.optString("what", null);

        if(what==null)
        {
            prepareNextFunction();
            return;
        }

        final Event event = this;

        PropertyManager.get(what, context, new PropertyManager.PropertyListener() {

            String what;
            int width = 0;
            int max_width = 0;
            int quality = 100;


            private void scaleImg()
            {
                ImageUtil.resize(CustomApplication.instance.getContentResolver(), CustomApplication.instance.getPackageName(), CustomApplication.instance.localPath, what, width, max_width, quality);
                event.prepareNextFunction();
            }

            @Override
            public void onPropertyReady(String key, Object object) {

                switch (key)
                {
                    case "what":

                        what = (String) object;
                        // When neither "width" nor "max_width" is given, no resize happens and the
                        // chain simply advances.
                        if(function.has("width"))
                            PropertyManager.get(function.opt("width"), context, this, "width");
                        else if(function.has("max_width"))
                            PropertyManager.get(function.opt("max_width"), context, this, "max_width");
                        else
                            event.prepareNextFunction();

                        break;

                    case "width":

                        // Width and max_width must resolve to a Number; any other value throws
                        // inside this callback.
                        width = ((Number)object).intValue();

                        if(function.has("max_width"))
                            PropertyManager.get(function.opt("max_width"), context, this, "max_width");
                        else if(function.has("quality"))
                            PropertyManager.get(function.opt("quality"), context, this, "quality");
                        else
                            scaleImg();

                        break;

                    case "max_width":

                        max_width = ((Number)object).intValue();

                        if(function.has("quality"))
                            PropertyManager.get(function.opt("quality"), context, this, "quality");
                        else
                            scaleImg();

                        break;

                    case "quality":

                        try {

                            // Quality accepts a number or text with an optional trailing percent
                            // sign, so "80%" gives 80; anything that does not parse falls back to
                            // 100.
                            if(object instanceof String)
                            {
                                String s = (String)object;
                                if(s.endsWith("%"))
                                    s = s.substring(0, s.length()-1);

                                quality = Integer.parseInt(s);
                            }
                            else
                                quality = ((Number)object).intValue();
                        }catch (Exception e){
                            quality = 100;
                        }

                        scaleImg();
                        break;
                }

            }
        }, "what");
    }
}
