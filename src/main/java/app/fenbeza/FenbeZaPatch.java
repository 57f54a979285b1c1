/*
 * Holds the result of parsing a patch document: a script list, a signature and a description, all
 * null until a parser assigns them. The script list must be created before addScript is called.
 */
package app.fenbeza;

import java.util.List;

import app.cos.task.LogHolder;

public class FenbeZaPatch
{
    public List<ScriptComponent> scripts = null;
    public CustomerSignature signature = null;
    public String description = null;

    public FenbeZaPatch(LogHolder context)
    {
        FenbezaFormat format = FenbezaFormat.UNKNOWN_FORMAT;
    }

    public int scriptCount()
    {
        // A null list counts as zero scripts, so this can be called before any list is assigned.
        return scripts != null ? scripts.size() : 0;
    }

    public void addScript(ScriptComponent script) throws PatchException
    {
        // The list is not created here; the parser assigns an ArrayList before it adds scripts.
        if (scripts == null)
        {
            throw new PatchException("List of script component not initialized");
        }

        if (script == null)
        {
            throw new PatchException("Script component not initialized");
        }

        scripts.add(script);
    }
}
