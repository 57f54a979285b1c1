/*
 * Declares two boolean queries, isVacuous and hasStage, for implementers.
 */
package unnamed;

/**
 * Object exposing two boolean flags.
 * */
public interface Flagged {

	public abstract boolean isVacuous();
	
	public abstract boolean hasStage();
}
