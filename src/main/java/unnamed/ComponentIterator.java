/*
 * Iterates either the bytes of an Asn1Bytes (kind 0) or, for any other kind, the elements of an
 * EnumHolder's set. Each stored ordinal is masked to its low five bits and mapped through
 * forOrdinal. Removal is never supported.
 */
package unnamed;

public final class ComponentIterator implements java.util.Iterator {

	private final int kind;
	private int index;
	final Object source;

	public ComponentIterator(Object source, int type) {
		this.kind = type;
		this.source = source;
		this.index = 0;
	}

	@Override
	public final boolean hasNext() {
		switch (kind) {
		case 0:
			return index < ((Asn1Bytes) source).bytes.length;
		default:
			return index < ((EnumHolder) source).set.size;
		}
	}

	@Override
	public final Object next() {
		switch (kind) {
		case 0:
			return ((Asn1Bytes) source).bytes[index++];
		default: {

			// The mask limits ordinals to 0–31.
			final int elOrd = ((EnumHolder) source).set.ordinals[index++] & 31;
			return ((EnumHolder) source).set.forOrdinal(elOrd);
		}
		}
	}

	@Override
	public final void remove() {
		switch (kind) {
		default:
			throw new UnsupportedOperationException();
		case 0:
			throw new UnsupportedOperationException(
					"HexString is mutable, remove not supported.");
		}
	}
}
