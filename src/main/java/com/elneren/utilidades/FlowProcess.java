/*
 * Keeps a singleton stack of screens, each a JSON item with CLASS, EXTRAS and optional POP_IGNORE
 * and CLEAR_STACK flags, and starts activities by class name from it. startScreenFromParams
 * pushes, saves and launches an item; pop drops the top plus any popIgnore items under it, then
 * relaunches the new top. The extras getters and putExtra act on the top item's EXTRAS, while
 * putExtraInItem and getItemJsonObject search by class name. Pushes and pops are written to the
 * preferences, but changes to extras only when saveFlow runs again, and nothing is written until a
 * context is known, so init should run first to reload the saved stack.
 */
package com.elneren.utilidades;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stack of the screens of a flow, each with its extras. Starting a screen pushes it and closes
 * the one that started it; pop goes back, re-creating the previous screen (skipping those marked
 * popIgnore). The stack is kept in the preferences by saveFlow.
 */
public class FlowProcess {
    private static final String PREFERENCES = "FlowProcess";
    /**
     * Created lazily under the class lock by getInstance and then shared.
     */
    private static FlowProcess instance;

    private JSONArray stack = new JSONArray();
    private Context context;

    public static synchronized FlowProcess getInstance() {
        if (instance == null) instance = new FlowProcess();
        return instance;
    }

    /** A screen to start, with its extras. */
    public static class FlowParams {
        /**
         * This object itself is pushed onto the stack, so changing the params after starting the
         * screen changes the stack entry.
         */
        private final JSONObject item = new JSONObject();

        public FlowParams(String className) {
            put(item, "CLASS", className);
            put(item, "EXTRAS", new JSONObject());
        }

        public void putExtra(String key, Object value) {
            put(item.optJSONObject("EXTRAS"), key, value);
        }

        public void setPopIgnore(boolean popIgnore) {
            put(item, "POP_IGNORE", popIgnore);
        }

        public void setClearStack(boolean clearStack) {
            put(item, "CLEAR_STACK", clearStack);
        }
    }

    /** Restores the stack saved by saveFlow. */
    public synchronized void init(Context context) {
        // The application context is kept, so the singleton does not hold on to the calling
        // screen.
        this.context = context.getApplicationContext();
        try {
            // Unreadable saved JSON falls back to an empty stack instead of throwing.
            stack = new JSONArray(preferences().getString("STACK", "[]"));
        } catch (Exception e) {
            stack = new JSONArray();
        }
    }

    public void startScreen(Context from, String className) {
        startScreenFromParams(from, new FlowParams(className));
    }

    public void startScreenWithReset(Activity from, String className, boolean reset) {
        FlowParams params = new FlowParams(className);
        params.setClearStack(reset);
        startScreenFromParams(from, params);
    }

    public synchronized void startScreenFromParams(Context from, FlowParams params) {
        if (context == null) context = from.getApplicationContext();
        JSONObject top = current();
        // Checked before the push: the caller belongs to the flow only when its class is that of
        // the current top item.
        boolean fromFlow = top != null && top.optString("CLASS").equals(from.getClass().getName());
        // CLEAR_STACK drops every earlier screen, so popping from the new one leaves the flow.
        if (params.item.optBoolean("CLEAR_STACK", false)) stack = new JSONArray();
        stack.put(params.item);
        // The stack is written out on each push, before the activity starts.
        saveFlow();
        launch(from, params.item.optString("CLASS"));
        // A screen outside the flow, such as the main menu, stays under it.
        if (fromFlow && from instanceof Activity) ((Activity) from).finish();
    }

    /** Leaves the current screen for the previous one of the flow, or for the main menu. */
    public synchronized void pop(Context from) {
        // Example: stack [A, B(popIgnore), C] popped from C removes C, then B, and relaunches A;
        // when the stack empties nothing is launched and the caller only finishes.
        if (stack.length() > 0) stack.remove(stack.length() - 1);
        while (stack.length() > 0 && current().optBoolean("POP_IGNORE", false))
            stack.remove(stack.length() - 1);
        saveFlow();
        if (stack.length() > 0) launch(from, current().optString("CLASS"));
        if (from instanceof Activity) ((Activity) from).finish();
    }

    public synchronized void saveFlow() {
        // Before init or a first startScreenFromParams there is no context, so nothing is written.
        if (context != null) preferences().edit().putString("STACK", stack.toString()).apply();
    }

    public synchronized boolean hasExtra(String key) {
        return extras().has(key);
    }

    public synchronized void putExtra(String key, Object value) {
        put(extras(), key, value);
    }

    public synchronized void putExtraInItem(String className, String key, Object value) {
        JSONObject item = item(className);
        if (item != null) put(item.optJSONObject("EXTRAS"), key, value);
    }

    public synchronized JSONObject getItemJsonObject(String className, String key, JSONObject def) {
        JSONObject item = item(className);
        return item == null ? def : jsonObject(item.optJSONObject("EXTRAS"), key, def);
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        return extras().optBoolean(key, def);
    }

    public synchronized int getInt(String key, Integer def) {
        // A missing key gives def, or 0 when def is null; a present value that isn't a number
        // gives 0 through optInt.
        return extras().has(key) ? extras().optInt(key) : (def == null ? 0 : def);
    }

    public synchronized String getString(String key, String def) {
        // optString turns a non-string value into its text, so 5 comes back as "5".
        return extras().has(key) ? extras().optString(key) : def;
    }

    /** The stored object itself, so that changes made to it stay in the flow. */
    public synchronized JSONObject getJsonObject(String key, JSONObject def) {
        return jsonObject(extras(), key, def);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getParam(String key, T def) {
        Object value = extras().opt(key);
        // The cast is unchecked: a value of another type than T fails only where the caller uses
        // it.
        return value == null ? def : (T) value;
    }

    private static JSONObject jsonObject(JSONObject extras, String key, JSONObject def) {
        Object value = extras.opt(key);
        if (value instanceof JSONObject) return (JSONObject) value;
        // An extra stored as JSON text is parsed once and replaces the text, so later calls and
        // changes share one object.
        if (value instanceof String) {
            try {
                JSONObject parsed = new JSONObject((String) value);
                extras.put(key, parsed);
                return parsed;
            } catch (Exception e) {
                // Text that isn't a JSON object gives def and stays stored as text.
                return def;
            }
        }
        return def;
    }

    private JSONObject current() {
        return stack.optJSONObject(stack.length() - 1);
    }

    private JSONObject extras() {
        JSONObject item = current();
        // With an empty stack a fresh object is returned, so reads give their defaults and writes
        // through putExtra are not kept.
        return item == null ? new JSONObject() : item.optJSONObject("EXTRAS");
    }

    private JSONObject item(String className) {
        // Searched from the top, so when a class is on the stack twice its most recent item is
        // used.
        for (int i = stack.length() - 1; i >= 0; i--)
            if (className.equals(stack.optJSONObject(i).optString("CLASS"))) return stack.optJSONObject(i);
        return null;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void launch(Context from, String className) {
        try {
            Intent intent = new Intent(from, Class.forName(className));
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // Android throws.
            if (!(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(intent);
        } catch (ClassNotFoundException e) {
            AppUtilities.logErrorWithThrowable("FlowProcess", "Pantalla desconocida " + className, e);
        }
    }

    /**
     * Wraps JSONObject.put, whose checked JSONException, such as for a NaN number, is only logged.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("FlowProcess", "Error guardando " + key, e);
        }
    }
}
