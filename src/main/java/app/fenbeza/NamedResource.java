/*
 * AuditItem holding a name and raw bytes; the constructor sets only the name.
 */
package app.fenbeza;

public class NamedResource
implements AuditItem
{
	public String name   = null;
	public byte[] data   = null;

	public NamedResource( String rName )
	{
		name = rName;
	}
}
