/*
 * Pairs one SwitchCommand with a list of patch items.
 */
package app.esim.script;

import java.util.List;

public class PatchBlock
{
  public SwitchCommand switchCommand = null;
  
  public List<PatchItem> commands = null;
 
  
}
