package plugin.nortaren;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.nortaren.audioid.framework.IdentificationController;
import com.nortaren.audioid.framework.IdentificationManager;

import fr.beltetix.lgq2.NortarenActivity;
import fr.beltetix.lgq2.NortarenApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NortarenTest
{
    /**
     * The one controller from IdentificationManager, static and so shared by every test and by the
     * plug-in; only its licence flag is reset in tearDown.
     */
    private final IdentificationController controller = IdentificationManager.sharedController();
    private final LuaState L = new LuaState();
    /**
     * Runtimes passed to onExiting, recorded by the loader subclass built in require.
     */
    private final List<CoronaRuntime> exited = new ArrayList<CoronaRuntime>();
    /**
     * Stays null in tests that never call start.
     */
    private ActivityController<NortarenActivity> app;
    private Map<?, ?> lib;

    @After
    public void tearDown()
    {
        // Skips activities a test has already destroyed itself, as closingStopsAndExits does.
        if (app != null && !app.get().isDestroyed())
            app.destroy();
        IdentificationController.acceptLicenses(false);
    }

    private NortarenActivity start(final boolean licensed, final boolean microphone)
    {
        IdentificationController.acceptLicenses(licensed);
        if (microphone)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        app = Robolectric.buildActivity(NortarenActivity.class).setup();
        return app.get();
    }

    /** Lua's require "plugin.nortaren", as Corona does it. */
    private void require()
    {
        // Records each exiting runtime after the plug-in's own onExiting has run.
        final LuaLoader loader = new LuaLoader()
        {
            @Override
            public void onExiting(final CoronaRuntime runtime)
            {
                super.onExiting(runtime);
                exited.add(runtime);
            }
        };
        // require must leave exactly one value: the library table, read back from the top of the
        // stack.
        assertEquals(1, L.call(loader, "plugin.nortaren"));
        lib = (Map<?, ?>) L.value(-1);
    }

    private int call(final String name, final Object... args)
    {
        // An unknown name gives null from lib, and invoking that throws NullPointerException.
        return L.call((JavaFunction) lib.get(name), args);
    }

    @Test
    public void appStartsWithLicenceRefused() throws Exception
    {
        final NortarenActivity activity = start(false, true);
        assertTrue(activity.getApplication() instanceof NortarenApplication);
        assertFalse(activity.isFinishing());
        assertEquals("lgq2", activity.getString(R.string.app_name));
        final String license = activity.getString(R.string.license_file);
        // read() returns -1 on an empty stream, so a value above 0 means the asset has a first
        // byte that is not zero.
        assertTrue(activity.getAssets().open(license).read() > 0);
        for (int id : new int[] {R.string.extractor_code, R.string.refdb_code, R.string.predator_code, R.string.user_id})
            assertEquals("", activity.getString(id));

        require();
        call("setFingerprint", "show");
        // With the licence refused, sync returns no values and identification does not start.
        assertEquals(0, call("sync"));
        assertFalse(controller.isRunning());
    }

    @Test
    public void appStartsWithLicenceAccepted() throws Exception
    {
        final NortarenActivity activity = start(true, true);
        final String license = activity.getString(R.string.license_file);
        // With the licence accepted, the asset is expected to be copied byte for byte into the
        // cache directory under the same name.
        final byte[] copied = Files.readAllBytes(new File(activity.getCacheDir(), license).toPath());
        assertArrayEquals(activity.getAssets().open(license).readAllBytes(), copied);

        require();
        call("sync");
        assertTrue(controller.isRunning());
    }

    @Test
    public void requireRegistersTheFunctions()
    {
        require();
        // register stores the same map as the global and on the stack, so the two must be
        // identical.
        assertSame(lib, L.globals.get("plugin.nortaren"));
        assertEquals(Arrays.asList("init", "setFingerprint", "stop", "sync", "viewEvent"),
                     lib.keySet().stream().map(String::valueOf).sorted().toList());
    }

    @Test
    public void initAndViewEventReturnNothing()
    {
        start(true, true);
        require();
        assertEquals(0, call("init", "a", 1));
        assertEquals(0, call("viewEvent", "screen", 2));
        assertFalse(controller.isRunning());
    }

    @Test
    public void noCoronaActivityDoesNothing()
    {
        // No activity was started here, and an earlier test's onDestroy cleared the static
        // activity.
        assertNull(CoronaEnvironment.getCoronaActivity());
        require();
        // Without an activity even a non-string fingerprint is accepted silently, unlike in
        // setFingerprintAddsTheReference.
        assertEquals(0, call("setFingerprint", 42));
        assertEquals(0, call("sync"));
        assertEquals(0, call("viewEvent"));
        assertEquals(0, call("stop"));
        assertFalse(controller.isRunning());
    }

    @Test
    public void syncReportsTheSecondConfidentMatchPlusOffset()
    {
        start(true, true);
        require();
        call("setFingerprint", "show");
        call("sync");
        controller.hearLevel(0.4);
        // Confidence 59 is below the cut-off and is ignored; 60 is the first confident match and
        // stops identification.
        controller.hear("show", 1000, 59, 10);
        assertTrue("a weak match is dropped", controller.isRunning());
        controller.hear("show", 1000, 60, 10);
        assertFalse(controller.isRunning());
        // The restart is delayed by exactly 2000 ms: after 1999 ms identification is still
        // stopped, and one more millisecond starts it.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertFalse(controller.isRunning());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(controller.isRunning());
        assertTrue(L.runtimeEvents.isEmpty());

        final long before = System.currentTimeMillis();
        controller.hearLevel(0.5);
        // Second confident match: position 45000 plus processing time 200 gives 45200, plus the
        // milliseconds spent in hear before dispatch.
        controller.hear("show", 45000, 80, 200);
        final long heard = System.currentTimeMillis() - before;
        // The event is queued as a frame task, not dispatched from the SDK callback.
        assertTrue("Lua is touched on its own thread only", L.runtimeEvents.isEmpty());
        L.frame();
        assertEquals(1, L.runtimeEvents.size());
        final Map<?, ?> event = L.runtimeEvents.get(0);
        assertEquals("syncEvent", event.get("name"));
        final int timestamp = (Integer) event.get("timestamp");
        assertTrue(timestamp + " within bounds", timestamp >= 45200 && timestamp <= 45200 + heard);

        // A new sync resets the count, so the single match at 50000 sends no second event.
        call("sync");
        controller.hear("show", 50000, 90, 10);
        L.frame();
        assertEquals("a new sync needs two matches again", 1, L.runtimeEvents.size());
    }

    @Test
    public void syncWithoutMicrophoneAsksForIt()
    {
        final NortarenActivity activity = start(true, false);
        require();
        // Without RECORD_AUDIO, sync asks for it with request code 42 instead of starting.
        call("sync");
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, request.requestCode);
        assertArrayEquals(new String[] {RECORD_AUDIO}, request.requestedPermissions);
        // A denial and an empty result array both leave identification stopped.
        for (int[] denied : new int[][] {{PERMISSION_DENIED}, {}})
            activity.onRequestPermissionsResult(42, request.requestedPermissions, denied);
        // A grant under another request code is ignored; only code 42 starts identification.
        activity.onRequestPermissionsResult(41, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertFalse(controller.isRunning());
        activity.onRequestPermissionsResult(42, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertTrue(controller.isRunning());
    }

    @Test
    public void stopDropsLaterResults()
    {
        start(true, true);
        require();
        call("setFingerprint", "show");
        call("sync");
        // The first match stops identification and schedules the restart that stop must cancel.
        controller.hear("show", 1000, 90, 10);
        assertEquals(0, call("stop"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse("the restart is cancelled", controller.isRunning());
        // The controller is no longer running, so this match is dropped before it reaches the
        // listener.
        controller.hear("show", 3000, 90, 10);
        L.frame();
        assertTrue(L.runtimeEvents.isEmpty());
    }

    @Test
    public void setFingerprintAddsTheReference()
    {
        start(true, true);
        require();
        call("sync");
        // No fingerprint is registered yet, so this reports a failure and identification keeps
        // running.
        controller.hear("show", 1000, 90, 10);
        assertTrue("unknown reference", controller.isRunning());
        // A fingerprint added while identification runs is used by the next hear.
        call("setFingerprint", "show");
        controller.hear("other", 1000, 90, 10);
        assertTrue(controller.isRunning());
        controller.hear("show", 1000, 90, 10);
        assertFalse("first match", controller.isRunning());
        // With an activity present, a non-string fingerprint raises a Lua error.
        assertThrows(LuaRuntimeException.class, () -> call("setFingerprint", 42));
    }

    @Test
    public void closingStopsAndExits()
    {
        start(true, true);
        require();
        call("sync");
        app.destroy();
        assertFalse(controller.isRunning());
        assertNull(CoronaEnvironment.getCoronaActivity());
        assertEquals(1, exited.size());
        assertNotNull(exited.get(0).getLuaState());
    }
}
