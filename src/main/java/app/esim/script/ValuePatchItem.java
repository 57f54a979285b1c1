/*
 * Patch item whose description is its value field: setDescription overwrites value, getDescription
 * returns it, and isVerdict is always true.
 */
package app.esim.script;

public class ValuePatchItem implements PatchItem
{
  public int index = 0;
  
  public String value = null;
  
  @Override
  public String getDescription()
  {
    return value;
  }

  @Override
  public void setDescription(String description)
  {
    this.value = description;
  }

  @Override
  public boolean isVerdict()
  {
    return true;
  }
}
