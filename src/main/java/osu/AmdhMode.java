/*
 * Whether the card update runs with AMD-H backup and restore steps.
 */
package osu;

public enum AmdhMode {
  INVALID, AMDH, NORMAL
}
