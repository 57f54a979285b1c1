/*
 * SwitchCommand with the same public name, description and parameter fields as ScriptCommand, and
 * the same setDescription.
 */
package app.esim.script;

import java.util.List;

public class ScriptElement implements SwitchCommand
{
  
  public String name = null;
  
  public String description = null;
  
  public List<PatchParameter>  parameters = null;

  @Override
  public void setDescription(String description)
  {
    this.description = description;

  }
}
