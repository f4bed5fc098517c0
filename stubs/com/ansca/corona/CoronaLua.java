// Stand-in for the Corona engine's Lua helpers.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class CoronaLua
{
    public static void deleteRef(final LuaState L, final int ref)
    {
        // This stand-in makes no references, so there is none to free.
    }

    public static void pushHashtable(final LuaState L, final Hashtable<Object, Object> table)
    {
        L.push(new HashMap<Object, Object>(table));
    }

    /**
     * Hands the event table at the given stack index to Runtime's event listeners, which here are
     * the Lua state's list of runtime events.
     */
    public static void dispatchRuntimeEvent(final LuaState L, final int index)
    {
        L.runtimeEvents.add((Map<?, ?>) L.value(index));
    }
}
