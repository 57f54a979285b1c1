/*
 * Plain holder pairing a record id and ScriptHeader with a payload string.
 */
package app.fenbeza;

public class ScriptRecord
{
  public String id = null;

  public ScriptHeader header = null;

  public String payload = null;

  
  public ScriptRecord()
  {
  }

  
  
}
