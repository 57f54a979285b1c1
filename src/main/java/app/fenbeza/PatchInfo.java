/*
 * Name, path and checksum strings; only the name has a getter.
 */
package app.fenbeza;

public class PatchInfo
{
	public String name = null;
	public String path = null;
	public String checksum = null;

	public String getName() {
		return name; }
}
