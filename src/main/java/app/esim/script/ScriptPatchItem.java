/*
 * Patch item carrying a script's name and body as strings; it keeps its own description and always
 * reports a true verdict.
 */
package app.esim.script;

public class ScriptPatchItem implements PatchItem
{
  public String description = null;
  
  public String scriptName = null;

  public String scriptBody = null;

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public void setDescription(String description)
  {
    this.description = description;
  }

  @Override
  public boolean isVerdict()
  {
    return true;
  }
}
