// Stand-in for the Corona engine's runtime: it holds the Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime
{
    private final LuaState luaState;

    CoronaRuntime(final LuaState luaState)
    {
        this.luaState = luaState;
    }

    public LuaState getLuaState()
    {
        return luaState;
    }
}
