// Stand-in for the Corona engine's task dispatcher: it hands tasks to the thread of the runtime
// that owns the Lua state, which runs them at its next frame (LuaState.frame).
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher
{
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(final LuaState luaState)
    {
        runtime = new CoronaRuntime(luaState);
    }

    public void send(final CoronaRuntimeTask task)
    {
        runtime.getLuaState().frameTasks.add(() -> task.executeUsing(runtime));
    }
}
