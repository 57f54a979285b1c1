/*
 * Contract for a parsed script step: a verdict flag and a mutable description.
 */
package app.esim.script;

public interface PatchItem
{
    boolean isVerdict();

    String getDescription();

    void setDescription(String description);
}
