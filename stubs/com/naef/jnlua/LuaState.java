// Stand-in for the Lua VM: a value stack, the globals, the runtime events dispatched to Lua and
// the Lua thread's work. Tables are maps; call() plays a Lua call of a Java function.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState
{
    public final Map<String, Object> globals = new HashMap<String, Object>();
    public final List<Map<?, ?>> runtimeEvents = new ArrayList<Map<?, ?>>();
    /** Work that other threads hand to the Lua thread; frame() runs it. */
    public final List<Runnable> frameTasks = new ArrayList<Runnable>();
    private final List<Object> stack = new ArrayList<Object>();

    /**
     * Plays the Lua thread's next frame: it runs the work handed to it.
     */
    public void frame()
    {
        while (!frameTasks.isEmpty())
            frameTasks.remove(0).run();
    }

    /**
     * Calls the function with only the given arguments on the stack and returns its count of
     * results, which it leaves on top.
     */
    public int call(final JavaFunction function, final Object... args)
    {
        stack.clear();
        stack.addAll(Arrays.asList(args));
        return function.invoke(this);
    }

    public void push(final Object value)
    {
        stack.add(value);
    }

    /**
     * The value at a stack index: 1 is the bottom, -1 the top; null above the top.
     */
    public Object value(final int index)
    {
        if (index == 0 || -index > stack.size())
            throw new LuaRuntimeException("invalid stack index " + index);
        final int at = index > 0 ? index - 1 : stack.size() + index;
        return at < stack.size() ? stack.get(at) : null;
    }

    public String toString(final int index)
    {
        final Object value = value(index);
        return value instanceof String || value instanceof Number ? String.valueOf(value) : null;
    }

    public String checkString(final int index)
    {
        final Object value = value(index);
        if (!(value instanceof String))
            throw new LuaRuntimeException("bad argument #" + index + " (string expected)");
        return (String) value;
    }

    /**
     * Makes a table of the functions by their names, sets it as the global name and pushes it.
     */
    public void register(final String name, final NamedJavaFunction[] functions)
    {
        final Map<String, Object> table = new HashMap<String, Object>();
        for (NamedJavaFunction function : functions)
            table.put(function.getName(), function);
        globals.put(name, table);
        push(table);
    }
}
