/*
 * Abstract base whose subclasses each supply one no-argument execute action.
 */
package app.ese.apdu;

public abstract class Command {
  public abstract void execute();
}
