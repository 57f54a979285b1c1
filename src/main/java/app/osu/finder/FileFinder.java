package app.osu.finder;

import android.content.Context;
import android.util.Log;
import common.util.ByteUtils;

/**
 * Class to Find the appropriate UAIPayload file
 */
public class FileFinder 
{
	public static byte[] successStatus =  {(byte) 0x90, (byte) 0x00};
	public static byte   configIdLength = 4;
	
	/**
	 * Method to get ChipName
	 * 
	 * @param  channel
	 * @return Product Info on Success
	 *         null on Error
	 */
	public static String getChipName(SeChannel channel)
	{
		byte[] atr=null;
		
		if (channel == null)
		{
			return null;
		}
		
		if (channel.isOpen()) 
		{
			atr = SeChannel.session.getATR();
		}
		
		if(null == atr || atr.length < 5)
		{
			return null;
		}
		
		if(atr[4] >= 0x30)
		{ 
			return "";
		}
		else if(atr[4] >= 0x20) 
		{ 
			return "";
		}
		else if(atr[4] >= 0x10) 
		{ 
			return "";
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Method to build the file search pattern
	 * 
	 * @param  context
	 * @return File Search Result 
	 * 		   null on Error
	 */
	public static FileSearchResult findFile(Context context)
	{
		byte[] responseData      = null;
		byte[] configurationId   = null;
		FileSearchResult result = null;
		
		SeChannel channel = null;
		
		try
		{
			/* Open Channel */
			channel = SeChannel.getChannel(context);
			
			
			/* Process : Select OSU Applet */
			if(null == channel)
			{
				Log.e("OSU-FileFinder","Not able to Access the channel");
				return null;
			}
			
			if(!checkStatusWord(channel.openChannel(), successStatus))
			{
				Log.e("OSU-FileFinder","Not able to open the channel");
				return null;
			}
			
			
			/* Get Configuration ID */
			responseData    = channel.transmit(new byte[]{});
			configurationId = parseConfigId(responseData);
			
			if(null == configurationId)
			{
				channel.close();
				Log.e("OSU-FileFinder","Failed to get Configuration ID response");
				return null;
			}
			else
			{
				Log.d("OSU-FileFinder","Get Config ID Resp : " + ByteUtils.toHexString(responseData,0));
			}
			
			/* Get UAIQuery */
			responseData = channel.transmit(new byte[]{});
            
			if(null == responseData || !checkStatusWord(responseData, successStatus))
			{
				Log.e("OSU-FileFinder","Failed to get UAIquery response");
				return null;
			}
			
			OsuInfo uaiQueryData = OsuInfo.parse(responseData);
			String sequence      = String.format("", uaiQueryData.referenceSequence );
			
    		/* Get Chip Information */
    		String chipInfo = getChipName(channel);
            channel.close();
    		if(null == chipInfo)
    		{
    			Log.e("OSU-FileFinder","Failed to get Chip Info");
    			return null;
    		} 		
            
    		/* Form Pattern to be Find in File System */
    		String pattern = chipInfo +
    				         "_" + 
    				         sequence +
    				         "_" +
	                         ByteUtils.toHexString(configurationId, 0);
    		
    		Log.d("OSU-FileFinder","File Pattern to be Search: " + pattern);
 
    		result = new FileSearchResult(pattern, configurationId, uaiQueryData);
    		return result;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			if(null != channel && channel.isOpen())
			{
				channel.close();
			}
		}
		
		return null;
	}

	/**
	 * Method to check byte data ends with matching Status Word
	 * 
	 * @param data
	 * @param sw
	 * @return true on Success
	 *          false on Error
	 */
	public static boolean checkStatusWord(byte[] data, byte[] sw)
	{
		if(null == data ||
		   null == sw   ||
		   data.length < 2 ||
		   2 != sw.length)
		{
			Log.e("OSU-FileFinder","Invalid Response to Check");
			return false;
		}
		else
		{
			return ((sw[1] == data[data.length-1]) 
					&& (sw[0] == data[data.length-2]));
		}
	}

	
	/**
	 * Method to parse Configuration Id Response Data
	 * 
	 * @param responseData
	 * @return null on Error
	 *          Configuration Id on Success
	 */		
	public static byte[] parseConfigId(byte[] responseData)
	{
		byte[] data = null;

		if(null == responseData || !checkStatusWord(responseData, successStatus))
		{
			Log.e("OSU-FileFinder","Failed to get Configuration ID response");
			return null;
		}
		else
		{
			data = new byte[configIdLength];
		}
		
		byte[] responseHeader = {};
		short i = 2;
		for (; i < responseHeader.length; i++)
		{
			if (responseHeader[i] != responseData[i])
			{
				Log.e("OSU-FileFinder","Invalid Configuration ID response");
				return null;
			}
		}
		
		if (responseData.length - 2 < i + configIdLength)
		{
			Log.e("OSU-FileFinder","Invalid Configuration ID response");
			return null;
		}
		
		/* Copy the config ID to local buffer. */
		System.arraycopy(responseData, i,
				data, 0, configIdLength);
		
		return data;
	}
}
