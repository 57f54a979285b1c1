/*
 * Holds the outcome of a file search: the search pattern string and the parsed OsuInfo query data,
 * both public and set once by the constructor. OSU_STATUS lists update states, each printing its
 * readable description through toString.
 */
package app.osu.finder;

/**
 * Class to Store Searched File Result
 */
public class FileSearchResult
{
    public String pattern  = null;
	public OsuInfo info    = null;
    
    public FileSearchResult(String pattern, byte[] configId, OsuInfo info)
    {
    	this.pattern = pattern;
    	this.info    = info;
    }

	/**
	 * Enum for OSU Status
	 */
	public enum OSU_STATUS 
	{
		UP_TO_DATE("UP to Date"),
		UPDATE_REQUIRED("Update Required"),
		BUSY("Busy (execution is already ongoing)"),
		INCOMPLETE_UPDATE("Incomplete Update"),
		INVALID_DER_FILE("Invalid DER File");
		
		
		public final String description;
		
		private OSU_STATUS(String description)
		{
			this.description = description; 
		}
		
		@Override
		public String toString()
		{
			return this.description;
		}
		
	}
}
