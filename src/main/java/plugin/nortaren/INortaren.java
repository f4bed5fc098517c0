/*
 * Actions the Lua functions call on the activity after casting it.
 */
package plugin.nortaren;

public interface INortaren
{
    void startIdentification();
    void stopIdentification();
    void registerCallback(final INortarenCallback callback);
    void setFingerprint(final String name);
}
