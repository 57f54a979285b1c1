/*
 * Checked exception whose message is built by Messages.joinNumbers from both indices and fixed
 * text.
 */
package unnamed;

public final class UnpairedSurrogateException extends Exception {
  public UnpairedSurrogateException(final int index, final int endIndex) {
    super(Messages.joinNumbers(endIndex, index, "Unpaired surrogate at index ", " of "));
  }
}
