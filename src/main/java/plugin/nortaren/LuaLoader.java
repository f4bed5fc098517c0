/*
 * Exposes the activity's identification to Lua as a library of five functions. Each function looks
 * up the current Corona activity, does nothing when there is none, and casts it to INortaren. sync
 * stops any session, registers a callback and starts again. The callback turns each reported time
 * into a syncEvent table and passes it with a task dispatcher to the runtime's thread, where it is
 * dispatched as a runtime event. The loader also listens for runtime lifecycle events and releases
 * its listener reference on exit.
 */
package plugin.nortaren;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
    /**
     * Lua registry reference; -1 means none is held.
     */
    private int fListener = -1;

    public LuaLoader()
    {
        // Registers for runtime lifecycle callbacks so that onExiting can release the reference.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(final LuaState L)
    {
        final NamedJavaFunction[] luaFunctions =
        {
            new InitWrapper(),
            new SyncWrapper(),
            new StopWrapper(),
            new SetFingerprintWrapper(),
            new ViewEventWrapper()
        };
        // Takes the library name from the first Lua argument and registers all five functions into
        // a table of that name.
        final String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 hands the library table left on the stack back to the Lua caller.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime)
    {
    }

    @Override
    public void onStarted(CoronaRuntime runtime)
    {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime)
    {
    }

    @Override
    public void onResumed(CoronaRuntime runtime)
    {
    }

    @Override
    public void onExiting(CoronaRuntime runtime)
    {
        // Releases the registry reference, then resets it to -1 so it is not released twice.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = -1;
    }

    private class InitWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "init";
        }

        @Override
        public int invoke(final LuaState L)
        {
            // Returns no values to Lua and leaves the activity untouched.
            return 0;
        }
    }

    private class SyncWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "sync";
        }

        @Override
        public int invoke(final LuaState L)
        {
            return sync(L);
        }
    }

    public int sync(final LuaState L) {
        Log.e("nortaren", "calling sync");
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        Log.e("nortaren", "activity" + activity);
        // With no activity, sync returns without starting anything.
        if (activity == null)
            return 0;
        Log.e("nortaren", "I'm in sync!");
        // Throws ClassCastException if the activity does not implement INortaren.
        INortaren iNortaren = (INortaren)activity;
        // Must come before registerCallback, because stopIdentification clears the callback and
        // would otherwise drop the new one.
        iNortaren.stopIdentification();
        // The callback runs on the UI thread; Lua may only be touched on the runtime's thread.
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
        iNortaren.registerCallback(new INortarenCallback() {
            @Override
            public void call(int time) {
                Log.e("nortaren", "Im here");
                Hashtable<Object, Object> event = new Hashtable<Object, Object>();

                // Lua listeners receive a table with the name syncEvent and the computed time
                // under timestamp.
                event.put("name", "syncEvent");
                event.put("timestamp", time);
                Log.e("nortaren", "before push table" + time);
                dispatcher.send(new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        // On the runtime's thread: the table is pushed, then dispatched as a
                        // runtime event.
                        LuaState L = runtime.getLuaState();
                        CoronaLua.pushHashtable(L, event);
                        Log.e("nortaren", "after push table");
                        // -1 refers to the table just pushed on top of the stack.
                        CoronaLua.dispatchRuntimeEvent(L, -1);
                        Log.e("nortaren", "the end");
                    }
                });
            }
        });
        // Started last, so the callback is in place before any result can be reported.
        iNortaren.startIdentification();
        return 0;
    }


    private class StopWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "stop";
        }

        @Override
        public int invoke(final LuaState L)
        {
            return stop(L);
        }
    }

    public int stop(final LuaState L) {
        Log.e("nortaren", "calling sync");
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        Log.e("nortaren", "activity" + activity);
        if (activity == null)
            return 0;
        Log.e("nortaren", "I'm in stop!");
        INortaren iNortaren = (INortaren)activity;
        // Also clears the callback, so results after this point are not turned into syncEvents.
        iNortaren.stopIdentification();
        return 0;
    }

    private class SetFingerprintWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "setFingerprint";
        }

        @Override
        public int invoke(final LuaState L)
        {
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            Log.e("nortaren", "activity" + activity);
            if (activity != null) {
                Log.e("nortaren", "calling setFingerprint");
                INortaren iNortaren = (INortaren) activity;
                // checkString raises a Lua error if the first argument is not a string; the
                // argument is read only when an activity exists.
                String name = L.checkString(1);
                iNortaren.setFingerprint(name);
                Log.e("nortaren", "calling setFingerprint done");
            }
            return 0;
        }
    }

    private class ViewEventWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "viewEvent";
        }

        @Override
        public int invoke(final LuaState L)
        {
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            Log.e("nortaren", "activity" + activity);
            if (activity != null)
            {
                Log.e("nortaren", "calling viewEvent");
                Log.e("nortaren", "calling viewEvent done");
            }
            // Returns 0, so the Lua call yields no values whether or not an activity exists.
            return 0;
        }
    }
}
