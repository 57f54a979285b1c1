package app.fenbeza;

// Type of a fenbeza entry
public enum FenbezaType
{
  /**
   * UNKNOWN is the value ScriptEntry's constructor starts from.
   */
  UNKNOWN ,
  PATCH ,
  IMAGE 

}
