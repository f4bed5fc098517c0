// Stand-in for the audio-identification SDK's entry point: it hands out the one controller.
package com.nortaren.audioid.framework;

public final class IdentificationManager
{
    private static final IdentificationController controller = new IdentificationController();

    public static IdentificationController sharedController()
    {
        return controller;
    }
}
