// Stand-in for the Corona engine's activity: while one is created and not destroyed it is the
// Corona activity; its destruction exits the Corona runtime.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

public class CoronaActivity extends Activity
{
    private final CoronaRuntime runtime = new CoronaRuntime(new LuaState());

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
    }

    @Override
    protected void onDestroy()
    {
        CoronaEnvironment.activity = null;
        CoronaEnvironment.exit(runtime);
        super.onDestroy();
    }
}
