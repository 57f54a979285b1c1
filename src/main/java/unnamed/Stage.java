/*
 * Script stages with numeric codes; IMAGE and IGNORE share code 1, so codes are not unique.
 */
package unnamed;

/**
 * Stage of an update script together with its numeric {@link #code code}.
 * 
 * @see UpdateScript#stage
 * */
public enum Stage {

	IMAGE(1), PREFLIGHT(0), POSTFLIGHT(2), IGNORE(1), IMAGE_NO_RESET(3);

	public final int code;

	Stage(final int orderCode) {
		code = orderCode;
	}
}
