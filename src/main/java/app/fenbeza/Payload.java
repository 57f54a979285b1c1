/*
 * DataSource carrying a name and raw bytes, both null until assigned.
 */
package app.fenbeza;

public class Payload
implements DataSource
{
	public String name = null;
	public byte[] data = null;
}
