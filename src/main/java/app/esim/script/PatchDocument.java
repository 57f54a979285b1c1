/*
 * Result of loading a patch: its groups, one block and options.
 */
package app.esim.script;

import java.util.List;

public class PatchDocument
{
  public List<PatchGroup> groups = null;
  
  public PatchBlock block = null;
  
  public PatchOptions options = null;
  
}
