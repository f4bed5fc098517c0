package plugin.nortaren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.nortaren.audioid.framework.IdentificationController;
import com.nortaren.audioid.framework.IdentificationManager;

import fr.beltetix.lgq2.NortarenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays Corona's part. Android starts the app, Lua requires the plug-in and calls it as
 * a script would, the microphone hears a fingerprinted show twice, and what Lua sees is printed.
 * It grants no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    private final LuaState L = new LuaState();
    private Map<?, ?> lib;

    @Test
    public void run()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(NortarenActivity.class).setup();

        // L.call clears the stack and leaves the module name as the only argument; the count of
        // results the loader left there is printed.
        final int results = L.call(new LuaLoader(), "plugin.nortaren");
        lib = (Map<?, ?>) L.value(-1);
        System.out.println("require \"plugin.nortaren\" -> " + results + " value: " + new TreeSet<Object>(lib.keySet()));
        lua("init");
        lua("setFingerprint", "show");
        lua("sync");
        final IdentificationController controller = IdentificationManager.sharedController();
        System.out.println("identification running: " + controller.isRunning());
        // Two passes, since a sync reports only on its second confident match.
        for (int match = 0; match < 2; match++)
        {
            controller.hearLevel(0.5);
            controller.hear("show", 45000, 90, 120);
            // Two seconds let delayed main-thread work run before the frame, such as restarting
            // identification after a match.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Runs the tasks handed to the Lua thread, which is where events get added to
            // L.runtimeEvents.
            L.frame();
        }
        System.out.println("runtime events: " + L.runtimeEvents);
        lua("viewEvent", "menu");
        lua("stop");
    }

    private void lua(final String name, final String... args)
    {
        System.out.println(name + "(" + String.join(", ", args) + ") -> "
                           + L.call((JavaFunction) lib.get(name), (Object[]) args) + " values");
    }
}
