/*
 * Adapts a SeChannel delegate to the Transport base, checking inputs and outputs and turning every
 * delegate failure into a BasicTransport. Callers are expected to call connect or openChannel
 * first, which opens the delegate only when it reports not connected and then zeroes
 * countSEMediaStarted. After that, reset raises the counter and stopSEMedia lowers it, while
 * request and closeConnection refuse to run while it is zero. The ready flag is set by a request
 * that gets a valid hex response and is cleared by closeConnection, while connect sets connected.
 */
package app.cos.task;

import android.content.Context;

import app.transport.PatchLogger;
import app.transport.base.BasicTransport;
import app.transport.base.Transport;

import java.util.Map;

public class SEMediaWrapper
  extends Transport
  implements SeChannel
{
  /**
   * Every call is passed to this delegate, and each public method throws BasicTransport when it is
   * null.
   */
  public SeChannel talvaToSEMedia = null;
  /**
   * Counts reset calls not yet matched by stopSEMedia, so nested start and stop pairs are tracked;
   * for example two resets and one stop leave 1, which is logged as not fully stopped.
   */
  public int countSEMediaStarted = 0;
  
  /**
   * Repeated calls are allowed: a count of 1 or more only adds a level 5 warning, and the delegate
   * is reset again every time.
   */
  @Override
  public void reset()
    throws BasicTransport
  {
    String warning = "";
    logInfo("SEMediaWrapper:startSEMedia(...) ...");
    
    if (talvaToSEMedia == null)
    {
      throw new BasicTransport("SEMediaWrapper:startSEMedia() => talvaToSEMedia is null");
    }
    
    if (countSEMediaStarted >= 1) {
      warning = "SEMedia already started " + countSEMediaStarted + " times(s)";
      PatchLogger patchLogger = this.logger;
      if (patchLogger != null) {
        // level 5 is the warning level
        ((LogWrappers.LogPatcherWrapper) patchLogger).log(5, warning);
      }
    } else {
      logWarning("Starting SEMedia ...");
    }

    logWarning("calling  _talvaToSEMedia.startSEMedia() ...");
    // The counter is raised only after the delegate returns, so a throwing delegate reset leaves
    // the count unchanged.
    talvaToSEMedia.reset();
    countSEMediaStarted ++;
  }
  
  @Override
  public void stopSEMedia()
    throws BasicTransport
  {
    String warning = "";
    logInfo("SEMediaWrapper:stopSEMedia(...) ...");
    
    if (talvaToSEMedia == null)
    {
      throw new BasicTransport("SEMediaWrapper:stopSEMedia() => talvaToSEMedia is null");
    }
    
    // With nothing counted the delegate is not called and nothing is thrown; only a level 5
    // message is logged, so the count never drops below zero.
    if (countSEMediaStarted >= 1) {
      logWarning("calling  _talvaToSEMedia.stopSEMedia() ...");
      talvaToSEMedia.stopSEMedia();
      countSEMediaStarted --;
      warning = countSEMediaStarted == 0 ?
          "SEMedia fully stopped" :
          "SEMedia not fully stopped (_countSEMediaStarted = " + countSEMediaStarted + ")";
      logWarning(warning);
    } else {
      PatchLogger patchLogger = this.logger;
      if (patchLogger != null) {
        ((LogWrappers.LogPatcherWrapper) patchLogger).log(5, "SEMedia not started or already stopped !");
      }
    }
  }
  
  public SEMediaWrapper(SeChannel media, PatchLogger logger)
  {
    super(logger);
    
    logInfo("SEMediaWrapper:SEMediaWrapper() ...");
    
    talvaToSEMedia = media;
    
    // Both flags start false; connect sets connected and a request with a valid response sets
    // ready.
    ready     = false;
    connected = false;
  }
  
  @Override
  public String request(String command)
    throws BasicTransport
  {
    String response = null;
    logInfo("SEMediaWrapper:openConnection(...) ...");
    
    if (talvaToSEMedia == null) {
      throw new BasicTransport("SEMediaWrapper:openConnection() => talvaToSEMedia is null");
    }
    
    // A request needs at least one reset since the last connect that actually opened the delegate.
    if (countSEMediaStarted == 0) {
      throw new BasicTransport("SEMediaWrapper:openConnection() => SEMedia not started");
    }
    
    if (command.length() == 0) {
      throw new BasicTransport("SEMediaWrapper:openConnection() => aid is empty");
    }
    // The command must be an unbroken run of hex digits, so "A000000151" passes while "A0 00" or
    // "0xA0" is rejected before the delegate is called.
    if (!command.matches("^[0-9A-Fa-f]+$")) {
      throw new BasicTransport("SEMediaWrapper:openConnection() => aid is invalid");
    }
    
    try
    {
      response = talvaToSEMedia.request(command);
      // ready is set on a non-null response and cleared below if that response is not hex. A null
      // response is returned without error and leaves ready unchanged.
      if (response != null) {
        ready = true;
      }
    }
    catch (Exception ex)
    {
      // Only the exception message is carried over; the original exception is not attached as a
      // cause.
      throw new BasicTransport("SEMediaWrapper:openConnection() => Exception : " + ex.getMessage());
    }
    
    // This check runs outside the try, so its BasicTransport is not rewrapped by the catch above.
    if ((response != null) && (!response.matches("^[0-9A-Fa-f]+$"))) {
      ready = false;
      throw new BasicTransport("SEMediaWrapper:openConnection() => Invalid Connection response");
    }
    
    return response;
  }
  
  @Override
  public void openChannel() throws BasicTransport {
    logInfo("SEMediaWrapper:initialize() ...");
    connect(null, null);
  }
  
  @Override
  public void connect(Context context, Map<String, String> extras)
    throws BasicTransport
  {
    logInfo("SEMediaWrapper:initialize(...) ...");
    
    if (talvaToSEMedia == null) {
      throw new BasicTransport("SEMediaWrapper:initialize() => talvaToSEMedia is null");
    }
    
    try
    {
      // An already connected delegate is left as it is, so the start count and ready flag survive
      // a repeated connect; only a fresh open resets them.
      if (!talvaToSEMedia.isConnected()) {
        talvaToSEMedia.openChannel();
        countSEMediaStarted = 0;
        ready = false;
      }
      connected = true;
    }
    catch (Exception ex)
    {
      throw new BasicTransport("SEMediaWrapper:initialize() => Exception : " + ex.getMessage());
    }
  }
  
  @Override
  public String fetch(String command)
    throws BasicTransport
  {
    String response = null;
    logInfo("SEMediaWrapper:transmitApdu(...) ...");
    
    if (talvaToSEMedia == null) {
      throw new BasicTransport("SEMediaWrapper:transmitApdu() => talvaToSEMedia is null");
    }
    
    // Same hex rule as request, but fetch does not require a prior reset.
    if ((command.length() == 0) || (!command.matches("^[0-9A-Fa-f]+$"))) {
      throw new BasicTransport("SEMediaWrapper:transmitApdu() => APDU Command is invalid");
    }
    
    try
    {
      response = talvaToSEMedia.fetch(command);
    }
    catch (Exception ex)
    {
      throw new BasicTransport("SEMediaWrapper:transmitApdu() => Exception : " + ex.getMessage());
    }
    
    // A null response is returned to the caller as it is, while an empty or non-hex one is
    // rejected.
    if ((response != null) && ((response.length() == 0) || (!response.matches("^[0-9A-Fa-f]+$")))) {
      throw new BasicTransport("SEMediaWrapper:transmitApdu() => APDU Response is invalid");
    }
    
    return response;
  }
  
  @Override
  public void closeConnection()
    throws BasicTransport
  {
    logInfo("SEMediaWrapper:closeConnection(...) ...");
    
    if (talvaToSEMedia == null) {
      throw new BasicTransport("SEMediaWrapper:closeConnection() => talvaToSEMedia is null");
    }
    
    // Closing changes neither the start count nor the connected flag; only stopSEMedia lowers the
    // count.
    if (countSEMediaStarted == 0) {
      throw new BasicTransport("SEMediaWrapper:closeConnection() => SEMedia not started");
    }
    
    try
    {
      talvaToSEMedia.closeConnection();
    }
    catch (Exception ex)
    {
      throw new BasicTransport("SEMediaWrapper:closeConnection() => Exception : " + ex.getMessage());
    }
    finally
    {
      // In finally, so ready is cleared even when the delegate's close throws.
      ready = false;
    }
  }
}
