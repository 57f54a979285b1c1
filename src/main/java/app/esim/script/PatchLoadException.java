/*
 * SessionException subtype that carries only a message and no cause.
 */
package app.esim.script;

import app.transport.SessionException;

  public class PatchLoadException extends SessionException
  {

    public PatchLoadException(String message)
    {
      super(message);
    }
  }
