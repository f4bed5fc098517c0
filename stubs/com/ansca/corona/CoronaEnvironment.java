// Stand-in for the Corona engine's environment: the running Corona activity and the runtime's
// listeners.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment
{
    static CoronaActivity activity;
    private static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

    public static void addRuntimeListener(final CoronaRuntimeListener listener)
    {
        listeners.add(listener);
    }

    public static CoronaActivity getCoronaActivity()
    {
        return activity;
    }

    static void exit(final CoronaRuntime runtime)
    {
        for (CoronaRuntimeListener listener : listeners)
            listener.onExiting(runtime);
        listeners.clear();
    }
}
