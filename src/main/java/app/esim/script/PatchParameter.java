/*
 * Name and value string pair, used as a command parameter.
 */
package app.esim.script;

public class PatchParameter
{
  
  public String name = null;
  
  public String value = null;
  
}
