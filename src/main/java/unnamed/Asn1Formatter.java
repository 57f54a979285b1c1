/*
 * Helper that builds header text around an element's content length.
 */
package unnamed;

public class Asn1Formatter {
	// Builds "<prefix><encoded length><suffix>" for an element's header line
	static String withLength(Asn1Element element, String prefix, String suffix) {
		return prefix + element.value.length() + suffix;
	}
}
