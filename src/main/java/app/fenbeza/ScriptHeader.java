/*
 * Plain holder for a script's id, version and name strings.
 */
package app.fenbeza;

public class ScriptHeader {

  public String id = null;

  public String version = null;

  public String name = null;

  public ScriptHeader() {
  }

}
