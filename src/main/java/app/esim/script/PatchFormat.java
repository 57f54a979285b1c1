package app.esim.script;

// Manage different format of patch document
public enum PatchFormat
{
  /**
   * Stands for a missing or unrecognised root format attribute; loadPatch rejects it.
   */
  UNKNOWN_FORMAT ,
  FORMAT_1_0 ,
  FORMAT_1_0_1 ,
  FORMAT_1_0_2 ,
  FORMAT_2_0

}
