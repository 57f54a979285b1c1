package app.fenbeza;

// Defined Fenbeza format
public enum FenbezaFormat {
  /**
   * Returned when the root format attribute is missing or is not exactly 1.0, 1.1 or 1.2.
   */
  UNKNOWN_FORMAT,
  FORMAT_1_0,
  FORMAT_1_1,
  FORMAT_1_2

}
