/*
 * Empty marker type; UiccLogicalChannel casts every instance to OmapiSecureElement.
 */
package c.a.b.omapi;

public interface SecureElement {}
