// Stand-in for the Lua VM's Java function: it reads its arguments from the stack and returns how
// many values it left there.
package com.naef.jnlua;

public interface JavaFunction
{
    int invoke(LuaState L);
}
