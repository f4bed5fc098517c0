/*
 * Runs audio identification for the Corona app and reports a synced time through a registered
 * callback. onCreate licenses the shared controller and adds an in-app searcher.
 * startIdentification checks the microphone permission and either starts at once or waits for
 * onRequestPermissionsResult. In IdentificationEvents, a first confident match restarts listening
 * after two seconds, and the second match adds the time since audio was first heard to its
 * timestamp before calling the callback on the UI thread. stopIdentification clears the callback
 * and any pending restart, so later results are dropped.
 */
package fr.beltetix.lgq2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.nortaren.audioid.framework.AudioidException;
import com.nortaren.audioid.framework.IdentificationController;
import com.nortaren.audioid.framework.IdentificationManager;
import com.nortaren.audioid.framework.IdentifyResult;
import com.nortaren.audioid.framework.LicenseComponent;
import com.nortaren.audioid.framework.LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import plugin.nortaren.INortaren;
import plugin.nortaren.INortarenCallback;
import plugin.nortaren.R;

/**
 * LuaLoader casts the Corona activity to INortaren, so the app must run this activity.
 */
public class NortarenActivity extends CoronaActivity implements INortaren
{
	/**
	 * Tags the microphone request so onRequestPermissionsResult can recognise the answer to it.
	 */
	private static final int PERMISSION_REQUEST_CODE = 42;

	private static final TimeZone timeZone = TimeZone.getTimeZone("UTC");
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	/**
	 * Set by registerCallback and cleared by stopIdentification; while it is null,
	 * identifiedResult discards every result.
	 */
	private INortarenCallback callback;

	private IdentificationController controller;

	/**
	 * Counts confident matches since the last start; _startIdentification resets it to 0, so the
	 * second match is the one reported.
	 */
	private int numSync = 0;
	/**
	 * Wall-clock time in ms of the first audio level report since the last reset; 0 means nothing
	 * has been heard yet.
	 */
	private long timestampFirstHeard;
	private long timestampStart;

	/**
	 * Bound to the looper of the thread that builds the activity; it carries the delayed restart
	 * after a first match, so stopIdentification can cancel that restart.
	 */
	private final Handler handler = new Handler();

	static
	{
		timeFormat.setTimeZone(timeZone);
	}

	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The controller is licensed and given a searcher before the listener is set; if either
		// step throws, onCreate returns early and no events reach IdentificationEvents.
		controller = IdentificationManager.sharedController();

		// identifiedResult checks the same cut-off of 60 again on each result.
		controller.setConfidenceThreshold(60);
		try
		{
			registerLicense();
			addSearcher();
			Log.e("nortaren", "done adding searcher");
		}
		catch (Exception error)
		{
			error.printStackTrace();
			return;
		}

		controller.setListener(new IdentificationEvents());
	}

	@Override
	protected void onDestroy()
	{
		stopIdentification();
		// Because stopIdentification also cancels a pending delayed restart, no restart can call
		// the controller after it is destroyed.
		controller.destroy();

		super.onDestroy();
	}

	public void stopIdentification()
	{
		Log.e("nortaren", "stopIdentification");
		// Cleared before stopping, so results still in flight are ignored, and a restart posted
		// by a first match is cancelled.
		callback = null;
		handler.removeCallbacksAndMessages(null);
		controller.stopIdentification();
	}

	public void startIdentification()
	{
		Log.e("Nortaren", "startidentification");
		// Stops any running session first, so a repeated sync begins from a fresh start instead of
		// overlapping one.
		controller.stopIdentification();
		if (checkPermissions())
		{
			_startIdentification();
		}
		else
		{
			// Identification then waits for onRequestPermissionsResult; if the user denies the
			// request, identification stays stopped.
			requestPermissions();
		}
	}

	private void _startIdentification() {
		// Both start paths come through here, so each start counts matches from zero.
		numSync = 0;
		Log.e("nortaren", "_startIdentification A");
		// Runs the start on the UI thread; a start failure is only printed and is not reported to
		// the caller.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e("nortaren", "starting at ," + new Date().getTime());
					timestampStart = new Date().getTime();
					controller.startIdentification();
					Log.e("nortaren", "_startIdentification B");
				}
				catch (AudioidException e) {
					Log.e("nortaren", "_startIdentification C");
					e.printStackTrace();
				}
			}
		});
	}

	private void registerLicense() throws AudioidException, IOException, LicenseException
	{
		// The controller needs a file path, so the license asset is first copied into the cache
		// directory.
		File licenseFile = copyAssetToDir(getResources().getString(R.string.license_file),
										  getCacheDir());

		Log.e("", "Haha" + licenseFile.length());

		licenseFile.deleteOnExit();

		String userId = getResources().getString(R.string.user_id);

		// Each component pairs a controller-supplied ID with a code string from resources; all
		// three are registered together with the user ID.
		List<LicenseComponent.Info> components = new ArrayList<LicenseComponent.Info>();
		components.add(new LicenseComponent.Info(LicenseComponent.getExtractorId(),
												 getResources().getString(R.string.extractor_code)));
		components.add(new LicenseComponent.Info(LicenseComponent.getRefdbId(),
												 getResources().getString(R.string.refdb_code)));
		components.add(new LicenseComponent.Info(LicenseComponent.getPredatorId(),
												 getResources().getString(R.string.predator_code)));

		controller.registerLicense(this, licenseFile.getAbsolutePath(), components, userId);
	}

	private void addSearcher() throws AudioidException
	{
		EnumSet<IdentificationController.SolutionType> type = EnumSet.of(IdentificationController.SolutionType.InApp);
		Bundle params = new Bundle();

		controller.addSearcherForSolutionType(type, params);
	}

	public void setFingerprint(final String name)
	{
		try
		{
			// Errors are printed and swallowed, so the Lua caller gets no sign of failure.
			controller.addFingerprintToRefDb(name);
		}
		catch (AudioidException error)
		{
			error.printStackTrace();
		}
	}

	private class IdentificationEvents extends IdentificationController.ControllerEvents
	{
		@Override
		protected void audioBufferFull(final short[] buffer)
		{
			super.audioBufferFull(buffer);
		}

		@Override
		protected void audioBufferDidOverflow()
		{
			super.audioBufferDidOverflow();
		}

		@Override
		protected void audioLevelDidChange(final double level)
		{
			Log.e("nortaren", "audioLevelDidChange: " + level);
			// Records only the first level report after a reset, which marks when audio was first
			// heard for the offset.
			if (timestampFirstHeard == 0) {
				timestampFirstHeard = new Date().getTime();
			}
			super.audioLevelDidChange(level);
		}

		@Override
		protected void identificationDidFail(final IdentificationController.SolutionType solutionType,
											 final String message,
											 final Integer failReasonCode)
		{
			Log.e("nortaren", "FAIL!");
			super.identificationDidFail(solutionType, message, failReasonCode);
		}

		@Override
		protected void identifiedResult(final IdentificationController.SolutionType solutionType,
										final ArrayList<IdentifyResult> result,
										final long processingTime)
		{
			Log.e("nortaren", "identifiedResult: ");
			// A missing or empty result, or a callback already cleared by stopIdentification,
			// discards the attempt and resets the first-heard time.
			if (result == null || result.isEmpty() || controller == null || callback == null) {
				timestampFirstHeard = 0;
				return;
			}
			final IdentifyResult resultFirst = result.get(0);
			// Only the first entry is checked; below 60 it is discarded just like an empty result.
			if (resultFirst.getConfidence() < 60) {
				timestampFirstHeard = 0;
				return;
			}
			// The controller is stopped before counting, so no further results arrive while the
			// restart is pending or the report is being sent.
			controller.stopIdentification();
			numSync++;
			// The first confident match only restarts identification; the second one is reported.
			if (numSync < 2) {
				// Runs on handler after 2000 ms; resetting timestampFirstHeard here means the
				// offset is measured only from the restarted listening.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.e("Nortaren", "sync buddy, sync away!");
						timestampFirstHeard = 0;
						try {
							controller.startIdentification();
						} catch (AudioidException e) {
							e.printStackTrace();
						}
					}
				}, 2000);
				return;
			}
			final long timestampEnd = new Date().getTime();

			Log.e("Nortaren", "now is: " + timestampEnd);
			Log.e("Nortaren", "timestamp is:" + (int) resultFirst.getTimestamp() + (int)(timestampEnd - timestampFirstHeard) + (int) processingTime);
			// The offset is the ms from first heard to now plus processingTime: heard at 10000,
			// now 15000 and processingTime 300 give 5300, so a match timestamp of 12000 is
			// reported as 17300.
			final int offset = (int)(timestampEnd - timestampFirstHeard) + (int)processingTime;
			timestampFirstHeard = 0;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread, because stopIdentification may clear the
					// callback after the result arrived.
					if (callback != null)
						callback.call((int) resultFirst.getTimestamp() + offset);
				}
			});
		}
	}

	private boolean checkPermissions()
	{
		Log.e("nortaren", "checkPermissions");
		return ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermissions()
	{
		Log.e("nortaren", "requestPermissions");
		ActivityCompat.requestPermissions(this,
				new String[]{android.Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.e("nortaren", "onRequestPermissionsResult");

		switch (requestCode)
		{
			// Other request codes are ignored; for this code, identification starts only when
			// there is exactly one result and it is granted.
			case PERMISSION_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Log.i(getClass().getName(), "permissions granted");
					_startIdentification();
				}

				break;
			}
		}
	}

	@Override
	public void registerCallback(final INortarenCallback _callback)
	{
		// Replaces any earlier callback; only the latest one receives results.
		this.callback = _callback;
	}

	public File copyAssetToDir(final String fileName, final File outputPath)
		throws IOException
	{
		// The asset name is reused as the file name, so a later copy overwrites an earlier one.
		String outFileName = outputPath.getPath() + File.separator + fileName;

		try (InputStream in = getResources().getAssets().open(fileName);
			 OutputStream out = new FileOutputStream(outFileName))
		{
			copyFile(in, out);
		}

		return new File(outFileName);
	}

	private static void copyFile(final InputStream in, final OutputStream out)
		throws IOException
	{
		final byte[] buffer = new byte[1024];
		int read;
		// Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read
		// so the last chunk is not padded.
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
}
