// Stand-in for the audio-identification SDK's licensed components and their codes.
package com.nortaren.audioid.framework;

public final class LicenseComponent
{
    public static String getExtractorId()
    {
        return "extractor";
    }

    public static String getRefdbId()
    {
        return "refdb";
    }

    public static String getPredatorId()
    {
        return "predator";
    }

    public static class Info
    {
        public Info(final String componentId, final String code)
        {
            // The stand-in's licence check reads no codes.
        }
    }
}
