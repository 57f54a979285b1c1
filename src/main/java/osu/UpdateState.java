package osu;

/**
 * Stage from which OsuEngine.processUpdate starts or resumes the update.
 */
public enum UpdateState {
  INIT,
  AMDH_BACKUP,
  STEP1,
  STEP2,
  STEP3,
  AMDH_RESTORE,
  UPDATED,
  RESUME_INTERRUPTED_BACKUP,
  RESUME_INTERRUPTED_RESTORE,
  INVALID
}
