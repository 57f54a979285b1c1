/*
 * Stand-in for an OMAPI reader of the card (see Card): its sessions talk to the card under the
 * reader's name; reset (a hidden call the app makes by reflection) is recorded and succeeds.
 */
package com.google.euiccpixel.stubs;

import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementSession;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Reader.class)
public class ShadowReader {
  @RealObject private Reader realReader;
  private SEService service;
  private String name;

  @Implementation
  protected void __constructor__(SEService service, String name, ISecureElementReader reader) {
    this.service = service;
    this.name = name;
  }

  @Implementation
  protected String getName() {
    return name;
  }

  @Implementation
  protected SEService getSEService() {
    return service;
  }

  @Implementation
  protected boolean isSecureElementPresent() {
    return true;
  }

  @Implementation
  protected Session openSession() {
    return ReflectionHelpers.callConstructor(Session.class,
        ClassParameter.from(SEService.class, service),
        ClassParameter.from(ISecureElementSession.class, null),
        ClassParameter.from(Reader.class, realReader));
  }

  @Implementation
  protected void closeSessions() {}

  @Implementation
  protected boolean reset() {
    Card.event(name, "RESET");
    return true;
  }
}
