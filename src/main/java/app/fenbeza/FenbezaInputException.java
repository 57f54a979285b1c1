package app.fenbeza;

/**
 * loadFenbeza throws this when it is given a null input stream.
 */
public class FenbezaInputException extends PatchException {

  public FenbezaInputException(String message)
  {
    super(message);
  }
}
