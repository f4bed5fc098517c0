// Stand-in for the audio-identification SDK's match: the position heard in the reference, in ms,
// and the confidence.
package com.nortaren.audioid.framework;

public class IdentifyResult
{
    private final long timestamp;
    private final int confidence;

    IdentifyResult(final long timestamp, final int confidence)
    {
        this.timestamp = timestamp;
        this.confidence = confidence;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getConfidence()
    {
        return confidence;
    }
}
