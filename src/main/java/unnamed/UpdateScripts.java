/*
 * Wraps an ordered list of UpdateScript objects as an Asn1Node. It encodes them through a fresh
 * Asn1Sequence over a snapshot of the list, and prints them as an indented block with each script
 * two spaces deeper.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Ordered list of {@link UpdateScript} entries; {@link #getScript(int)} is
 * 1-based.
 * 
 * @see UpdateScript, Asn1Sequence
 * */
public final class UpdateScripts implements Asn1Node {

	public final List scripts;

	public UpdateScripts(List scripts) {
		// Copies the list but not the scripts, so clones share the same UpdateScript objects.
		this.scripts = new LinkedList(scripts);
	}

	private final Asn1Sequence newView() {
		return new Asn1Sequence(new UpdateScriptsView(this));
	}

	public final UpdateScript getScript(int order) {
		// Position 1 maps to index 0; 0 or anything past the size throws
		// IndexOutOfBoundsException.
		return (UpdateScript) scripts.get(order - 1);
	}

	@Override
	public Asn1Bytes getEncoding() {
		return newView().getEncoding();
	}

	@Override
	public Asn1Bytes getTag() {
		return newView().tag;
	}

	@Override
	public Asn1Node copy() {
		return clone();
	}

	@Override
	public String formatHeader(int indentCount) {
		StringBuilder sb = new StringBuilder();
		String indent = Strings.repeat(' ', indentCount);
		sb.append(indent);
		sb.append("UpdateScripts\n");
		for (final Iterator iterator = scripts.iterator(); iterator.hasNext();) {
			UpdateScript script = (UpdateScript) iterator.next();
			sb.append(script.formatHeader(indentCount + 2));
			sb.append("\n");
		}
		sb.append(indent);
		sb.append("End of UpdateScripts");
		return sb.toString();
	}

	@Override
	public final UpdateScripts clone() {
		return new UpdateScripts(this.scripts);
	}

	@Override
	public final String toString() {
		return formatHeader(0);
	}
}
