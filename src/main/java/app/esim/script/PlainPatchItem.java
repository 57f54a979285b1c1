/*
 * Patch item holding only a description; isVerdict always returns true, so it has no verdict to
 * change.
 */
package app.esim.script;

public class PlainPatchItem implements PatchItem
{
  public String description = null;
  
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
