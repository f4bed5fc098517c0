// Stand-in for the Lua VM's Java function that has a name in its library.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction
{
    String getName();
}
