package com.welrotec.handsetdev.se.core;

/**
 *
 * This interface is used for all SIM Patch Java SE application logging and
 * printing
 */
public interface ILogPatcher
{
	// ---------------------------------------------------------------
	// Logging public methods
	// ---------------------------------------------------------------

	/**
	 * Initialize printing process, depending on implementation (open file, open
	 * window, etc...)
	 *
	 * @param logFileNamePath:
	 *            String representation of the logging file name path
	 */
	void open(String logFileNamePath);

	/**
	 * Write message in the log (in file or textArea, or whatever,
	 * implementation dependent)
	 *
	 * @param printPriority
	 * @param msg
	 */
	void write(int printPriority, String msg);

	/**
	 * Write Verbose message in the log with the correct format
	 *
	 * @param msg
	 */
	void writeVerbose(String msg);

	/**
	 * Write Debug message in the log with the correct format
	 *
	 * @param msg
	 */
	void writeDebug(String msg);

	/**
	 * Write Info message in the log with the correct format
	 *
	 * @param msg
	 */
	void writeInfo(String msg);

	/**
	 * Write Warning message in the log with the correct format
	 *
	 * @param msg
	 */
	void writeWarning(String msg);

	/**
	 * Write Error message in the log with the correct format
	 *
	 * @param msg
	 */
	void writeError(String msg);
}
