/*
 * Patch item guarded by a condition: isVerdict reports the public verdict field, which starts
 * true, and condition, expression and count are public fields with no logic here.
 */
package app.esim.script;

public class ConditionalPatchItem implements PatchItem
{
  // Verdict of if condition
  public boolean verdict = true;

  // Description
  public String description = null;
  
  public String condition = null;
  
  public String expression = null;
  
  public int count = 0;
  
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
    return verdict;
  }

}
