/*
 * Holds one named fenbeza script entry: its raw data bytes and its ScriptRecord.
 */
package app.fenbeza;

public class ScriptEntry implements FenbezaScript
{
  public String             name   = null;

  public byte[]             data = null;

  public ScriptRecord       record = null;

  public ScriptEntry()
  {
    FenbezaType type = FenbezaType.UNKNOWN;
  }
  
}
