// Stand-in for the audio-identification SDK's controller. It hears no microphone: tests and tries
// play it with hearLevel and hear. Its licence check refuses unless a test's own call to
// acceptLicenses(true) says otherwise.
package com.nortaren.audioid.framework;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IdentificationController
{
    public enum SolutionType
    {
        InApp
    }

    public static class ControllerEvents
    {
        protected void audioBufferFull(final short[] buffer)
        {
        }

        protected void audioBufferDidOverflow()
        {
        }

        protected void audioLevelDidChange(final double level)
        {
        }

        protected void identificationDidFail(final SolutionType solutionType, final String message,
                                             final Integer failReasonCode)
        {
        }

        protected void identifiedResult(final SolutionType solutionType, final ArrayList<IdentifyResult> result,
                                        final long processingTime)
        {
        }
    }

    private static boolean licensesAccepted = false;

    private final Set<String> refDb = new HashSet<String>();
    private ControllerEvents listener;
    private boolean licensed, searching, running;

    IdentificationController()
    {
    }

    /**
     * For a test's own call only: whether registerLicense accepts.
     */
    public static void acceptLicenses(final boolean accept)
    {
        licensesAccepted = accept;
    }

    public void setConfidenceThreshold(final int threshold)
    {
        // Weak matches are reported all the same; the caller drops them.
    }

    public void registerLicense(final Context context, final String licensePath,
                                final List<LicenseComponent.Info> components, final String userId)
        throws AudioidException, LicenseException
    {
        licensed = licensesAccepted;
        if (!licensed)
            throw new LicenseException("licence refused: " + licensePath);
    }

    public void addSearcherForSolutionType(final EnumSet<SolutionType> types, final Bundle params)
        throws AudioidException
    {
        searching = true;
    }

    public void setListener(final ControllerEvents listener)
    {
        this.listener = listener;
    }

    public void startIdentification() throws AudioidException
    {
        if (!licensed || !searching)
            throw new AudioidException("no licence or no searcher");
        running = true;
    }

    public void stopIdentification()
    {
        running = false;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void destroy()
    {
        running = licensed = searching = false;
        listener = null;
        refDb.clear();
    }

    public void addFingerprintToRefDb(final String name) throws AudioidException
    {
        refDb.add(name);
    }

    /**
     * The microphone's part: an audio level, reported while identification runs.
     */
    public void hearLevel(final double level)
    {
        if (running && listener != null)
            listener.audioLevelDidChange(level);
    }

    /**
     * The microphone's part: audio of a reference heard at a position in ms. One in the reference
     * DB is identified with the given confidence, any other fails.
     */
    public void hear(final String reference, final long position, final int confidence, final long processingTime)
    {
        if (!running || listener == null)
            return;
        if (!refDb.contains(reference))
        {
            listener.identificationDidFail(SolutionType.InApp, "no match: " + reference, null);
            return;
        }
        final ArrayList<IdentifyResult> result = new ArrayList<IdentifyResult>();
        result.add(new IdentifyResult(position, confidence));
        listener.identifiedResult(SolutionType.InApp, result, processingTime);
    }
}
