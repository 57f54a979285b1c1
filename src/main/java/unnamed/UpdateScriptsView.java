/*
 * Copies an UpdateScripts list at construction so it can back an Asn1Sequence; later changes to
 * the owner are not seen.
 */
package unnamed;

import java.util.LinkedList;

/**
 * Internal class for {@link UpdateScripts#newView()}.
 * */
final class UpdateScriptsView extends LinkedList {

	private static final long serialVersionUID = 1L;
	final UpdateScripts owner;

	public UpdateScriptsView(final UpdateScripts updateScripts) {
		super();
		this.owner = updateScripts;
		addAll(owner.scripts);
	}
}
