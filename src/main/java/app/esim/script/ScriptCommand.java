/*
 * SwitchCommand naming a command with its parameter list; setDescription is its only method and
 * just stores the text.
 */
package app.esim.script;

import java.util.List;

public class ScriptCommand implements SwitchCommand
{
  public String description = null;
  
  public String name = null;
  
  public List<PatchParameter>  parameters = null;

  @Override
  public void setDescription(String description)
  {
    this.description = description;

  }
  
}
