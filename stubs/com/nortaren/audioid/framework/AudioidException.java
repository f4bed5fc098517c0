// Stand-in for the audio-identification SDK's AudioidException.
package com.nortaren.audioid.framework;

public class AudioidException extends Exception
{
    public AudioidException(final String message)
    {
        super(message);
    }
}
