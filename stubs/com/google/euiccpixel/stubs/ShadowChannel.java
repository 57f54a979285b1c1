/*
 * Stand-in for an OMAPI channel to the card (see Card): each command goes to the card, which
 * records and answers it.
 */
package com.google.euiccpixel.stubs;

import android.se.omapi.Channel;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Channel.class)
public class ShadowChannel {
  private Session session;
  private String reader;
  private boolean basic;
  private byte[] selectResponse;
  private boolean open = true;

  @Implementation
  protected void __constructor__(SEService service, Session session, ISecureElementChannel channel) {
    this.session = session;
  }

  void init(String reader, boolean basic, byte[] selectResponse) {
    this.reader = reader;
    this.basic = basic;
    this.selectResponse = selectResponse;
  }

  @Implementation
  protected byte[] transmit(byte[] command) {
    if (!open) {
      throw new IllegalStateException("Channel is closed");
    }
    return Card.bytes(Card.transmit(reader, Card.hex(command)));
  }

  @Implementation
  protected byte[] getSelectResponse() {
    return selectResponse;
  }

  @Implementation
  protected Session getSession() {
    return session;
  }

  @Implementation
  protected boolean isBasicChannel() {
    return basic;
  }

  @Implementation
  protected boolean isOpen() {
    return open;
  }

  @Implementation
  protected boolean selectNext() {
    return false;
  }

  @Implementation
  protected void close() {
    if (open) {
      open = false;
      Card.event(reader, "CLOSE");
    }
  }
}
