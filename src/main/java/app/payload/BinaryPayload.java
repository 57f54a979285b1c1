/*
 * Holds a byte array exactly as given; size reports zero for a null array.
 */
package app.payload;

public class BinaryPayload
{
	public byte[] data = null;
	
	public BinaryPayload(int bufferSize, byte[] initialData)
	{
		data = initialData;		
	}
	
	public int size()
	{
		return data != null ? data.length : 0;
	}
	
	public byte[] getData()
	{
		return data;
	}
}
