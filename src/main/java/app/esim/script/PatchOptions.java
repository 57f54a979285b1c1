/*
 * Patch settings: level starts at 3 and protocol at CardProtocol.UNKNOWN.
 */
package app.esim.script;

  public class PatchOptions
{
    public int level = 3;
    
    public CardProtocol protocol = CardProtocol.UNKNOWN;
    
  }
