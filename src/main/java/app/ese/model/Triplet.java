package app.ese.model;

/**
 * A simple class to hold a title, value, and detail.
 */
public class Triplet {
  public String title;
  public String value;
  public String detail;
  public boolean processed;

  /**
   * Create a new Triplet
   * @param title String title
   * @param value String value
   * @param detail String detail
   */
  public Triplet(String title, String value, String detail) {
    this.title = title;
    this.value = value;
    this.detail = detail;
    // Every new Triplet starts unprocessed; this class never sets the flag itself.
    this.processed = false;
  }
}
