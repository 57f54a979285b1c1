package osu;

/**
 * Update variant, which selects the state detection and one-step handling.
 */
public enum UpdateType {
  INVALID,
  SELF,
  REAL,
  ONESTEP_SELF,
  ONESTEP_REAL
}
