/*
 * Receives the synced time the activity computes from a confirmed match.
 */
package plugin.nortaren;

public interface INortarenCallback
{
    void call(final int time);
}
