/*
 * Named group of patch items with a description and mode string.
 */
package app.esim.script;

import java.util.List;

public class PatchGroup
{
  
  public String name = null;
  
  public String description = null;
  
  public String mode = null;
  
  public List<PatchItem> commands = null;
  
}
