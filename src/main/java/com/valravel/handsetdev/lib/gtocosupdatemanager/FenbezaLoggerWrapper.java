/*
 * Adapts an ICOSLog to the IFenbezaLogger interface, forwarding each write's priority and message
 * unchanged, or dropping it when no log was supplied.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.se.fenbeza.IFenbezaLogger;

public class FenbezaLoggerWrapper implements IFenbezaLogger
{
	private ICOSLog _log;
	
	public FenbezaLoggerWrapper(ICOSLog log)
	{
		_log = log;
	}
	
    public void write(int priority, String message)
    {
    	if (_log != null)
			_log.writeLogMessage(priority, message); //pass-through
    }
}
