package app.esim.script;

  // Enumerate the different protocol
public enum CardProtocol
  {
    /**
     * UNKNOWN is the default protocol that PatchOptions holds.
     */
    UNKNOWN,
    APDU,
    HCP
  }
