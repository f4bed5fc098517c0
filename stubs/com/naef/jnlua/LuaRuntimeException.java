// Stand-in for the Lua VM's error, raised to the calling Lua code.
package com.naef.jnlua;

public class LuaRuntimeException extends RuntimeException
{
    public LuaRuntimeException(final String message)
    {
        super(message);
    }
}
