/*
 * Failure type for loadFenbeza; the two-argument form keeps the exception that caused it.
 */
package app.fenbeza;

public class FenbezaParseException extends PatchException {

  public FenbezaParseException(String message)
  {
    super(message);
  }
  
  public FenbezaParseException(String message, Exception cause)
  {
    super(message,cause);
  }
  
}
