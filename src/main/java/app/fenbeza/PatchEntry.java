/*
 * ManifestItem record of name, path, UpdateType and PatchInfo, all null initially.
 */
package app.fenbeza;

public class PatchEntry
implements ManifestItem
{
	public String         name = null;
	public String         path = null;
	public UpdateType     type = null;
	public PatchInfo      info = null;
}
