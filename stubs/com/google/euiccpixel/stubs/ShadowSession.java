/*
 * Stand-in for an OMAPI session on the card (see Card): opening a channel sends the card a SELECT
 * by AID, whose answer becomes the channel's select response.
 */
package com.google.euiccpixel.stubs;

import android.se.omapi.Channel;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementSession;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Session.class)
public class ShadowSession {
  @RealObject private Session realSession;
  private SEService service;
  private Reader reader;
  private boolean closed;
  private final List<Channel> channels = new ArrayList<>();

  @Implementation
  protected void __constructor__(SEService service, ISecureElementSession session, Reader reader) {
    this.service = service;
    this.reader = reader;
  }

  @Implementation
  protected Reader getReader() {
    return reader;
  }

  @Implementation
  protected byte[] getATR() {
    String atr = Card.atr(reader.getName());
    return atr == null ? null : Card.bytes(atr);
  }

  @Implementation
  protected Channel openLogicalChannel(byte[] aid, byte p2) {
    return open(aid, p2, false);
  }

  @Implementation
  protected Channel openLogicalChannel(byte[] aid) {
    return open(aid, (byte) 0, false);
  }

  @Implementation
  protected Channel openBasicChannel(byte[] aid, byte p2) {
    return open(aid, p2, true);
  }

  @Implementation
  protected Channel openBasicChannel(byte[] aid) {
    return open(aid, (byte) 0, true);
  }

  private Channel open(byte[] aid, byte p2, boolean basic) {
    if (closed) {
      throw new IllegalStateException("Session is closed");
    }
    String select = null;
    if (aid != null) {
      select = Card.transmit(reader.getName(),
          String.format("00A404%02X%02X", p2 & 0xFF, aid.length) + Card.hex(aid));
    }
    Channel channel = ReflectionHelpers.callConstructor(Channel.class,
        ClassParameter.from(SEService.class, service),
        ClassParameter.from(Session.class, realSession),
        ClassParameter.from(ISecureElementChannel.class, null));
    ShadowChannel shadow = Shadow.extract(channel);
    shadow.init(reader.getName(), basic, select == null ? null : Card.bytes(select));
    channels.add(channel);
    return channel;
  }

  @Implementation
  protected void closeChannels() {
    for (Channel channel : channels) {
      channel.close();
    }
    channels.clear();
  }

  @Implementation
  protected void close() {
    closeChannels();
    closed = true;
  }

  @Implementation
  protected boolean isClosed() {
    return closed;
  }
}
