// Stand-in for the audio-identification SDK's LicenseException.
package com.nortaren.audioid.framework;

public class LicenseException extends Exception
{
    public LicenseException(final String message)
    {
        super(message);
    }
}
