/*
 * Stand-in for the OMAPI secure element service (part of the card device, see Card): it connects
 * at once and lists a Reader for each of Card.readers().
 */
package com.google.euiccpixel.stubs;

import android.content.Context;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.Reader;
import android.se.omapi.SEService;

import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SEService.class)
public class ShadowSeService {
  @RealObject private SEService realService;
  private Reader[] readers;

  @Implementation
  protected void __constructor__(
      Context context, Executor executor, SEService.OnConnectedListener listener) {
    if (listener != null) {
      executor.execute(listener::onConnected);
    }
  }

  @Implementation
  protected boolean isConnected() {
    return true;
  }

  @Implementation
  protected Reader[] getReaders() {
    if (readers == null) {
      List<String> names = Card.readers();
      readers = new Reader[names.size()];
      for (int i = 0; i < readers.length; i++) {
        readers[i] = ReflectionHelpers.callConstructor(Reader.class,
            ClassParameter.from(SEService.class, realService),
            ClassParameter.from(String.class, names.get(i)),
            ClassParameter.from(ISecureElementReader.class, null));
      }
    }
    return readers;
  }

  @Implementation
  protected String getVersion() {
    return "3.3";
  }

  @Implementation
  protected void shutdown() {}
}
