/*
 * Contract for an init block's switch step; only its description can be set.
 */
package app.esim.script;

public interface SwitchCommand
{
    void setDescription(String description);
}
