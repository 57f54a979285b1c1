package app.esim.script;

import app.esim.script.worker.ScriptReport;
import app.esim.script.worker.ScriptWorkerCallback;
import app.esim.script.worker.SequenceReportEntry;
import app.esim.script.worker.SequenceResult;
import app.esim.script.worker.Verdict;
import app.patcher.ScriptWorkerBasicCallback;
import app.transport.PatchLogger;
import app.transport.SessionException;
import app.transport.base.BasicTransport;
import app.transport.base.Transport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs a PatchDocument in three phases. The init commands run once. A switch command chooses the
 * first sequence from the card response. Then sequences chain through their onSuccess/onError
 * names, with each name's runs capped.
 */
public class ScriptWorker 
{
	public PatchDocument script = null;
	
	public PatchLogger logger = null;	
	
	public ScriptWorkerCallback callback = null;
	
	public Transport reader = null;
	
	/**
	 * Read only at the top of the sequence loop, and never in the init part.
	 */
	public boolean stopped = false;
	
	public PatternMatcher responseMatcher;
	
	/**
	 * Replaced by each startScript call and filled as init and sequences complete.
	 */
	public ScriptReport report = null;
	
	/**
	 * Default run cap per sequence name, replaced by patchOptions when the script has them.
	 */
	public int maxSequenceExecutions = 3;
	
	public ScriptWorker()
	{
		super();
		script = null;
		logger = null;
		callback = null;
		reader = null;
		stopped = false;
		// init pattern matcher with default configuration
		responseMatcher = new PatternMatcher();
	}
	
	public boolean startScript(PatchDocument patchDoc, Transport reader, PatchLogger logger, ScriptWorkerCallback callback) throws PatchLoadException 
	{
		boolean result = false;
		
		// Log management : check logger component is not null
		if (logger == null)
		{
			throw new PatchLoadException("ILogPatcher component is null");
		}
		
		// Kept before the other checks so this call and any later failure can be logged.
		this.logger = logger;
		this.logger.writeLog(3, "[ESIMPatchScriptWorker] executeScript(...)");
		
		// Check patchdoc component is not null
		if (patchDoc == null)
		{
			throw new PatchLoadException("ESIMPatchScript component is null");
		}
		
		// Check callback component is not null
		if (callback == null)
		{
			throw new PatchLoadException("IESIMPatchScriptWorkerCallback component is null");
		}
		
		// Check if media component is not null
		if (reader == null)
		{
			throw new PatchLoadException("ISEMedia component is null");
		}
		
		// Keep provided parameters
		this.script = patchDoc;
		this.logger = logger;
		this.callback  = callback;
		this.reader  = reader;
		this.stopped = false;
		
		// The report is created before anything runs, so both catch blocks hand the callback this
		// run's report, possibly partly filled. The callback must be a ScriptWorkerBasicCallback,
		// because its logger is reached through a cast.
		try
		{
			// Reset report for new execution
			this.report = new ScriptReport();
			
			// Log ExecutionStarted event through worker callback logger
			((ScriptWorkerBasicCallback) callback).logger.writeLog(3, "EVT scriptWorkerCallbackExecutionStarted ");
			
			// Execute script
			executeScript2();
			
			// Check script report
			result = this.isScriptReportOk(report);
			
			// Send ExecutionTerminated event to worker callback
			callback.onExecutionTerminated(true,report);
		}
		catch (PatchLoadException ex)
		{
			// error detected during execution of script
			
			// log error
			this.logger.writeLog(4, "ESIMXMLPatchScriptWorkerException detected during execution of script: " + ex);

			// Send ExecutionTerminated event to worker callback
			callback.onExecutionTerminated(false,report);
		} 
		catch (SessionException ex)
		{
			// error detected during execution of script
			
			// log error
			this.logger.writeLog(4, "ESIMXMLPatchScriptException detected during execution of script: " + ex);

			// Send ExecutionTerminated event to worker callback
			callback.onExecutionTerminated(false,report);
		} 
		
		// True only when no exception was caught and isScriptReportOk accepted the report. The
		// flag given to onExecutionTerminated only tells whether an exception was caught.
		return result;
	}	
	
	/**
	 * Passes only when the init result is Passed and every sequence entry exists and is Passed.
	 * Unknown and NotApplicable fail as well. A null sequence list is accepted. report itself must
	 * not be null. The first rejected entry stops the check.
	 */
	public final boolean isScriptReportOk(ScriptReport report)
	{
        // No error detected  
        boolean result = true;
        
		this.logger.writeLog(3, "[ESIMPatchScriptWorker] isScriptReportOK()");
		
		try
        {
			// Check report => can not be null
			SequenceResult initSeqResult = report.initSequenceResult;
			
			if (initSeqResult == null)
			{
				throw new SessionException("ESIMPatchScriptSequenceResult not exist");
			}
			else if (initSeqResult == SequenceResult.Failed)
			{
				throw new SessionException("ESIMPatchScriptSequenceResult status is Failed");
			}
			else if (initSeqResult == SequenceResult.NotApplicable)
			{
				throw new SessionException("ESIMPatchScriptSequenceResult status is NotApplicable");
			}
			else if (initSeqResult != SequenceResult.Passed)
			{
				throw new SessionException("ESIMPatchScriptSequenceResult status is not equal to Passed");
			}
			else
			{
				this.logger.writeLog(3, "report of <init> sequence is ok");
			}
			
			// check other sequences report
			List<SequenceReportEntry> seqReportEntryArray = report.sequenceResults;
			
			if (seqReportEntryArray != null)
			{
				for (SequenceReportEntry seqReportEntry : seqReportEntryArray)
				{
					if (seqReportEntry == null)
					{
						throw new SessionException("ESIMPatchScriptWorkerReportSequenceResult object is null");
					}
					else
					{
						SequenceResult seqResult = seqReportEntry.sequenceResult;
						
						if (seqResult == null)
						{
							throw new SessionException("ESIMPatchScriptSequenceResult (for <" 
									+ seqReportEntry.sequenceName + 
									"> sequence) not exist");
						}
						else if (seqResult == SequenceResult.Failed)
						{
							throw new SessionException("ESIMPatchScriptSequenceResult status (for <" 
													+ seqReportEntry.sequenceName + 
													"> sequence) is Failed");
						}
						else if (seqResult == SequenceResult.NotApplicable)
						{
							throw new SessionException("ESIMPatchScriptSequenceResult status (for <" 
									+ seqReportEntry.sequenceName + 
									"> sequence) is NotApplicable");
						}
						else if (seqResult != SequenceResult.Passed)
						{
							throw new SessionException("ESIMPatchScriptSequenceResult status (for <" 
								+ seqReportEntry.sequenceName + 
								"> sequence) is not equal to Passed");
						}
						else
						{
							this.logger.writeLog(3, String.format("report of <%s> sequence is ok", 
									seqReportEntry.sequenceName));
						}
					}					
				}
			}

        }
		catch (SessionException ex)
		{
			// error detected
			result = false;
			this.logger.writeLog(5, ex.getMessage() + " => Script report is not OK" );
		}
		
		this.logger.writeLog(3, "isScriptReportOK() => script execution : " + (result ? "no error detected" : "error detected"));
		return result;	
	}
	
	public final void executeScript2() throws SessionException
	{
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeScript()");
			
		// Check media state before anything
		if (!this.reader.initialized)
		{
			throw new SessionException("Reader not initialized !");
		}
	
		// Context managment
		this.logger.writeLog(4, "Reading script context ...");
		// The script's value replaces the default of 3 as given. With 0 or less, the first attempt
		// of any sequence already meets the cap and fails.
		if (this.script.patchOptions != null)
		{
			this.maxSequenceExecutions = this.script.patchOptions.maxSequenceExecutions;
			this.logger.writeLog(4, "maxExecutionSequence=" + this.maxSequenceExecutions);
		}
		else
		{
			this.maxSequenceExecutions = 3;
			this.logger.writeLog(4, "no script context used");
		}
		
		// Sequence part
		this.logger.writeLog(4, "[SCRIPT] Starting execution ...");
	
		// Get root of script
		ESIMPatchScriptElement rootSequence = this.script.patchBlock;
		
		// Execute init part
		String nextSequence = null; 
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeScriptInitPart()");
	
		// Starts as Passed so a missing or empty init command list still runs the switch command.
		Verdict lastVerdict = Verdict.Passed;
	
		// Log InitSequenceStarted event through worker callback logger
		((ScriptWorkerBasicCallback) this.callback).logger.writeLog(3, "EVT scriptWorkerCallbackInitSequenceStarted ");
		
		SequenceResult seqResult = SequenceResult.Unknown;
	
		// Only a PatchLoadException is turned into a Failed init result here. Any other exception
		// leaves this method before initSequenceResult is set, and the reader cleanup at the end
		// is skipped.
		try
		{
			// Init Part
			this.logger.writeLog(4, "[SCRIPT] running <init> sequence ... " );
	
			// One shot run of init <command> block
			List<ScriptCommand> initCommandList = rootSequence.initCommandArray;
			if (initCommandList != null)
			{
				this.logger.writeLog(4, "Count init <command>  =" + initCommandList.size());
	
				if (initCommandList.size() > 0)
				{
					// Execute commands defined in init command array
					for (ScriptCommand command : initCommandList)
					{
						// execute command
						lastVerdict = this.executeCommand2(command);
	
						// check verdict
						if (lastVerdict != Verdict.Passed)
						{
							// last verdict is not a Passed verdict => break
							break;
						}
						else
						{
							// Oki, last command executed and 'Passed' verdict detected => continue with other command
							continue;
						}
					}// End of command list loop
				}
			}// End of init <command> part
			else
			{
				this.logger.writeLog(4, "No init <command> present");
			}
			
			// exec switch command if last verdict command was Passed 
			if (lastVerdict == Verdict.Passed)
			{
				// Runs only when every init command passed. A null result, meaning no switch
				// response matched, skips the sequence part while init is still reported as
				// Passed.
				this.logger.writeLog(4, "Running switch-command ...");
				
				// Execute switch command
				nextSequence = executeSwitchCommand2(rootSequence.switchCommand);
			}
	
			// Sequence result is positionned depending of last verdict
			if (lastVerdict == Verdict.Passed)
			{
				// The init result reflects only the init command verdicts, not whether the switch
				// command chose a sequence.
				seqResult = SequenceResult.Passed;
			}
			else
			{
				seqResult = SequenceResult.Failed;
			}
		}
		catch (PatchLoadException ex)
		{
			this.logger.writeLog(4, "[ESIMPatchScriptWorker] executeScriptInitPart() => ESIMPatchScriptWorkerException : " + ex);
			seqResult = SequenceResult.Failed;
			nextSequence = null;
		}
		
		// init sequence result entry
		this.report.initSequenceResult = seqResult;
		
		// Log InitSequenceTerminated event through worker callback logger
		((ScriptWorkerBasicCallback) this.callback).logger.writeLog(3, "EVT scriptWorkerCallbackInitSequenceTerminated (sequenceResult=>" + seqResult + ")");
		
		// Sequence part
		if (nextSequence != null)
		{
			this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeScriptSequencePart()");
	
			List<String> sequenceExecutedStack = new ArrayList<String> ();
			
			// place to store the number of time where a 'sequenceName' is run
			Map<String,Integer> sequenceExecutions = new HashMap<String,Integer>();
					
			this.logger.writeLog(3, String.format("Starting with sequence '%s'", nextSequence));
	
			// loop to execute script sequence stared with init sequence
			while (stopped == false)
			{
				// stopped is read only before each sequence, so setting it ends the loop once the
				// current sequence has finished. This counts earlier runs of the name and is 0 on
				// its first run.
				int sequenceExceuted = 0; 
				if (sequenceExecutions.containsKey(nextSequence))
				{
					sequenceExceuted = sequenceExecutions.get(nextSequence);
				}
				
				// Get current sequence to execute
				ScriptSequence sequence = this.getScriptSequence(nextSequence);
				
				// An unknown name throws without adding a report entry. Hitting the cap adds a
				// Failed entry first, so the report names the looping sequence. With the default
				// cap of 3, a sequence whose onError names itself runs 3 times, and the fourth
				// attempt fails here.
				if (sequence == null)
				{
					// ERROR CASE  
					// can not performed sequence
					throw new SessionException("Unable to found sequence '" + nextSequence + "'");
				}
				else if (sequenceExceuted >= this.maxSequenceExecutions)
				{
					// the 'nexSequence' have been run more than maximum possible
					this.report.sequenceResults.add(new SequenceReportEntry(nextSequence, SequenceResult.Failed, null, null));
					// This exception leaves the loop, so later sequences and the reader cleanup
					// are skipped.
					throw new SessionException("Sequence '" + nextSequence + "' executed too many time");
				}
	
				// Remember that this sequence have been executed
				sequenceExecutedStack.add(nextSequence);		
			
				// execute sequence and get the next sequence to run
				nextSequence = this.executeScriptSequence2(sequence);
				
				// increment execution rate
				sequenceExecutions.put(sequence.sequenceName, sequenceExceuted + 1);			
	
				this.logger.writeLog(2, "Dump sequence usage :");
				// The dump is limited to fewer than 15 distinct names to bound the log written on
				// every iteration.
				if (sequenceExecutions.size() < 15)
				{
					for(String entry:sequenceExecutions.keySet())
					{
						this.logger.writeLog(2, String.format(Locale.ENGLISH, "sequence <%s> runned %d time(s)", entry, sequenceExecutions.get(entry)));
					}
				}
				else
				{
					this.logger.writeLog(2, "too many sequence (" + sequenceExecutions.size() + ") => dump aborted");
				}
				
				// Null comes from an Unknown result or from a sequence without the matching
				// onSuccess/onError name.
				if (nextSequence == null)
				{
					this.logger.writeLog(3, "Script execution terminated (No next sequence)");
					break;
				}
			}// loop to execute script sequence			
		}// End of sequence part
		
		// Reached only when no exception left the method. The connection is closed only if it is
		// still open.
		this.logger.writeLog(4, "Do reader cleanup ...");
		if (this.reader.connected)
		{
			this.logger.writeLog(4, "Reader is connected => closing automatically connection ...");
			this.reader.closeConnection();
		}
		
		this.logger.writeLog(4, "execution of script terminated normally...");
	}
	
	/**
	 * Dispatches by command type. An unrecognised type returns Failed without any callback event.
	 * Each executed command gets one onCommandTerminated call, carrying Failed when an exception
	 * occurs, and the exception is rethrown.
	 */
	public final Verdict executeCommand2(ScriptCommand command) throws SessionException
	{
		Verdict verdict = Verdict.Failed;
		boolean executed = false;
		
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeCommand(...)");
		this.logger.writeLog(3, "[SCRIPT] ---  Command ----");  
		this.logger.writeLog(3, "[SCRIPT] Description: " +  command.getDescription());
		
		try
		{
			// delay command ?
			if (command instanceof DelayCommand)
			{
				this.logger.writeLog(4, "[SCRIPT] Delay command ... " );
				
				// execute delay command (flag set first so that a failure is reported)
				executed = true;
				verdict = this.executeDelayCommand((DelayCommand)command);
			}
			// open command ?
			if (command instanceof OpenCommand)
			{
				this.logger.writeLog(4, "[SCRIPT] Open command ... " );
				
				// execute open command
				executed = true;
				verdict = this.executeOpenCommand((OpenCommand)command);
			}
			// close command ?
			else if (command instanceof CloseCommand)
			{
				this.logger.writeLog(4, "[SCRIPT] Close command ... ");
				
				// execute close command
				executed = true;
				verdict = this.executeCloseCommand((CloseCommand)command);
			}
			// transmitApdu command ?
			else if (command instanceof TransmitApduCommand)
			{
				this.logger.writeLog(4, "[SCRIPT] TransmitApdu command ... ");
				
				// execute transmitApdu command
				executed = true;
				verdict = this.executeTransmitApduCommand((TransmitApduCommand)command);
			}
			
			// log verdict if available
			if (executed == true)
			{
				// Send CommandTerminated event to worker callback
				this.logger.writeLog(4, "[SCRIPT] Verdict : " + verdict );
				callback.onCommandTerminated(verdict);
			}
			else
			{
				this.logger.writeLog(4, "[SCRIPT] command not executed");
			}
		}
		catch (Exception ex)
		{
			this.logger.writeLog(6, "[ESIMPatchScriptWorker] executeCommand(...) => Exception : " + ex);
			
			if (executed == true)
			{
				// Send CommandTerminated event with 'Failed' verdict to worker callback
				callback.onCommandTerminated(Verdict.Failed);
			}
			
			throw ex;
		}
		
		return verdict;
	}		
	
	/**
	 * Any open connection is closed first, so only one channel is open at a time. Passed only when
	 * the response matches expectedResponse.
	 */
	public final Verdict executeOpenCommand(OpenCommand command) throws BasicTransport
	{
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeCommandOpen(...)");
		
		Verdict verdict = Verdict.Failed;
		
		// Reset current connection
		if (this.reader.connected)
		{
			this.logger.writeLog(3, "[SCRIPT] >>> Closing opened connection (before opening another)");
			this.reader.closeConnection();
		}
			
		// Send CommandStarted event to worker callback
		callback.onCommandStarted("Open", command.description);
		
		// open a new logical channel with the expected AID
		String aid = command.aid;
		this.logger.writeLog(3, String.format("[SCRIPT] >>> Opening connection with '%s' AID ", aid));
		String cmd2 = this.reader.request(aid);
		this.logger.writeLog(3, String.format("[SCRIPT] >>> Connection response : %s", cmd2));
		String cmd =cmd2;

		// Get expected response
		String expectedRes = command.expectedResponse;
				
		this.logger.writeLog(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected response : %s", expectedRes));
		if (this.responseMatcher.isMatching2(cmd, expectedRes)) 
		{
			this.logger.writeLog(2,"Response received matching with expected response");
			verdict = Verdict.Passed;
		}
		else 
		{
			this.logger.writeLog(2,"Response received do not match with expected response");
		}
		
		return verdict;
	}
	
	/**
	 * Sends the APDU loopCount times, and every response must match. The first mismatch stops with
	 * Failed. With a loopCount of 0 or less, nothing is sent and the verdict stays Failed.
	 */
	public final Verdict executeTransmitApduCommand(TransmitApduCommand command) throws BasicTransport
	{
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeCommandTransmitApdu(...)");
		Verdict verdict = Verdict.Failed;
		
		// Send CommandStarted event to worker callback
		callback.onCommandStarted("TransmitApdu", command.description);
		
		// Get info contained in command
		String apdu = command.apdu;
		int loopCount = command.loopCount;
		int id = 1;
		
		// Get response expected when executing command : for each apdu
		String apduResExpected = command.expectedResponse;
		
		while (id<=loopCount)
		{
			// apdu command message
			if (loopCount > 1)
			{
				this.logger.writeLog(2,String.format(Locale.ENGLISH, "loop %d/%d", id, loopCount));
			}
	
			this.logger.writeLog(3,String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", apdu));
					
			String resp2 = reader.fetch(apdu);
			this.logger.writeLog(3,String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", resp2));
			String resp =resp2;
	
			this.logger.writeLog(3, String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected APDU-R : %s", apduResExpected));
			
			if (this.responseMatcher.isMatching2(resp, apduResExpected)) 
			{
				this.logger.writeLog(2,"APDU-R received matching with expected APDU-R");
				verdict = Verdict.Passed;
			}
			else 
			{
				// Byte count assumes two hex characters per byte, so a 4-character expected
				// response logs 2 bytes.
				this.logger.writeLog(2,String.format(Locale.ENGLISH, "APDU-R received do not match with expected APDU-R (%d bytes => %s)", apduResExpected.length()/2, apduResExpected));
				verdict = Verdict.Failed;
				break;
			}
			
			id++;
		}
		
		return verdict;	
	}
	
	/**
	 * Always Passed unless closeConnection throws. It does not check whether a connection is open.
	 */
	public final Verdict executeCloseCommand(CloseCommand command) throws BasicTransport
	{
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeCommandClose(...)");
		Verdict verdict = Verdict.Failed;
		
		// Close the logical channel
		this.logger.writeLog(3, "[SCRIPT] >>> Closing connection");

		callback.onCommandStarted("Close", command.description);
		this.reader.closeConnection();
		verdict = Verdict.Passed;
		this.logger.writeLog(3, "[SCRIPT] >>> connection closed");
			
		return verdict;	
	}
	
	/**
	 * The value is a duration in milliseconds. An interruption is rethrown as a SessionException,
	 * and Thread.sleep rejects a negative value with an exception.
	 */
	public final Verdict executeDelayCommand(DelayCommand command) throws SessionException
	{
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeCommandDelay(...)");
		Verdict verdict = Verdict.Failed;
		
		try
		{
			callback.onCommandStarted("Delay", command.description);
			int delayValue = command.value;
			this.logger.writeLog(3,"Do a delay of '" + delayValue + "' ms");
			
			Thread.sleep(delayValue);
			verdict = Verdict.Passed;
		}   	
		catch (InterruptedException ex) 
		{
			throw new SessionException("Unable to execute correctly Delay command : " + ex.getMessage(), ex);
		}
		
		return verdict;		
	}

	/**
	 * Returns the name of the first sequence to run, or null. Only the two switch command types
	 * are handled. Any other type, including a null switchCommand, returns null without any
	 * callback event.
	 */
	public final String executeSwitchCommand2(SwitchCommand switchCommand) throws BasicTransport, PatchLoadException
	{	
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeSwitchCommand()");
		
		// Set once a switch command is run, so that its verdict is reported
		boolean executed = false;
		String nextSequenceStep = null;
		
		try
		{
			// check type of command
			// CASE switch-open command (has to check response)
			if (switchCommand instanceof SwitchOpenCommand)
			{
				// Get next sequence to perform
				executed = true;
				nextSequenceStep = this.executeSwitchOpenCommand((SwitchOpenCommand)switchCommand);
			}
			// CASE switch-transmitApdu command (need to check response)
			else if (switchCommand instanceof SwitchTransmitApduCommand)
			{		
				// Get next sequence to perform
				executed = true;
				nextSequenceStep = this.executeSwitchTransmitApduCommand((SwitchTransmitApduCommand)switchCommand);
			}
						
			if (nextSequenceStep == null)
			{
				this.logger.writeLog(5, "No matching response. Script stopped during init step.");
			}
			
	        // Send an 'onSwitchCommandTerminated' event to worker callback
	        // Passed verdict if a matching response is found, NotApplicable otherwise
			if (executed == true)
			{
		        // A switch command that ran but found no matching response is reported as
		        // NotApplicable rather than Failed.
		        Verdict verdict = (nextSequenceStep != null) ? Verdict.Passed : Verdict.NotApplicable;
		        
		        callback.onSwitchCommandTerminated(verdict);
			}
    	} 
    	catch (Exception ex)
    	{
	        // Send an 'onSwitchCommandTerminated' with 'Failed' verdict 
			// to notify that an error have been detected
			if (executed == true)
			{
				callback.onSwitchCommandTerminated(Verdict.Failed);
			}
			
			throw ex;
    	}
    		    		
        return nextSequenceStep;

	}
	
	/**
	 * Any exception while closing or opening is rethrown as a PatchLoadException, and so is a null
	 * response. switchResponseArray must not be null. When it is empty, the result is null.
	 */
	public final String executeSwitchOpenCommand(SwitchOpenCommand command) throws PatchLoadException
	{
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeSwitchCommandOpen()");
		String nextSequenceStep = null;
		String openConnResponse = null;
		
		try
		{
			// open connection with standard AID
			// 
			// Reset current connection
			if (this.reader.connected)
			{
				this.logger.writeLog(3, "[SCRIPT] >>> Closing opened connection (before opening another)");
				this.reader.closeConnection();
			}
			
			// Send SwitchCommandStarted event to worker callback
			callback.onSwitchCommandStarted("Switch open", command.description);
						
			// open a new logical channel with the expected AID
			String aid = command.aid;
			this.logger.writeLog(3, String.format("[SCRIPT] >>> Opening connection with '%s' AID ", aid));
			openConnResponse = this.reader.request(aid);
		}
		catch(Exception ex)
		{
			// exception when closing or opening connection => propagate to upper level
			this.logger.writeLog(5,"[SCRIPT] >>> Exception when opening connection : " + ex);
			throw new PatchLoadException("Exception detected when executing SwitchCommandOpen");
		}
		
		if (openConnResponse == null)
		{
			throw new PatchLoadException("Invalid response when executing SwitchCommandOpen");
		}
		this.logger.writeLog(3, String.format("[SCRIPT] >>> Connection response : %s", openConnResponse));
		this.logger.writeLog(2, String.format("openConnection() return '%s'", openConnResponse));
		
		// foreach switchResponse child node, do a comparison between :
		// a) the currentApdu
		// b) the switch response expected value defined
		//
		// if comparison is OK 
		// => do the goto on sequence attached
		List<SwitchResponse> switchResponseArray = command.switchResponseArray;
		
		this.logger.writeLog(2, String.format(Locale.ENGLISH, "Checking with %d responses registered : ", switchResponseArray.size()));
		
		// The first matching entry wins, so the list order sets the priority between overlapping
		// expected responses.
		for (SwitchResponse switchResponse : switchResponseArray)
		{
			this.logger.writeLog(2, String.format(Locale.ENGLISH, "Checking with '%s' response ... ", switchResponse.expectedResponse));
			
			boolean result = this.responseMatcher.isMatching2(openConnResponse, switchResponse.expectedResponse);
			
			if (result == true)
			{
				// log to user
				this.logger.writeLog(3, String.format(Locale.ENGLISH, "matching response => switch to sequence '%s'", switchResponse.sequenceName));
				nextSequenceStep = switchResponse.sequenceName;
				
				break;
			}
		}
		
        return nextSequenceStep;

	}
	
	/**
	 * Only a null response is turned into a PatchLoadException. Exceptions from fetch itself leave
	 * unchanged. The first matching switch response wins.
	 */
	public final String executeSwitchTransmitApduCommand(SwitchTransmitApduCommand command) throws BasicTransport, PatchLoadException
	{
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeSwitchCommandTransmitApdu()");
		
		String nextSequenceStep = null;
		
		// Send SwitchCommandStarted event to worker callback
		callback.onSwitchCommandStarted("Switch transmitApdu", command.description);
		
		// Get info contained in command
		String apdu = command.apdu;
		
		// need to check status of response
		this.logger.writeLog(3,String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", apdu));
				
		String resp2 = this.reader.fetch(apdu);
		if (resp2 == null)
		{
			throw new PatchLoadException("Invalid response when executing SwitchCommandTransmitApdu");
		}
		
		String resp = resp2;
		this.logger.writeLog(3,String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", resp));

		// foreach switchResponse child node, do a comparison between :
		// a) the currentApdu
		// b) the switch response expected value defined
		//
		// if comparison is OK 
		// => do the goto on sequence attached
		// otherwise alert the user
		List<SwitchResponse> switchResponseArray = command.switchResponseArray;
		
		boolean matchingApduR = false;
		
		for (SwitchResponse switchResponse : switchResponseArray)
		{
			boolean result = this.responseMatcher.isMatching2(resp, switchResponse.expectedResponse);
			
			if (result == true)
			{
				nextSequenceStep = switchResponse.sequenceName;
				matchingApduR = true;
				break;
			}
		}
		
		if (matchingApduR == false)
		{
			// log to user
			this.logger.writeLog(5, "No matching response for <switch-transmit> command");
		}		
			
        return nextSequenceStep;

	}
	
	/**
	 * Returns the first sequence with exactly this name, so when names repeat, later ones are
	 * never reached. Returns null when none match. The name must not be null, since
	 * String.compareTo rejects null.
	 */
	private ScriptSequence getScriptSequence(String sequenceStepName)
	{
		ScriptSequence sequence = null;
				
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] getScriptSequence(...)");
		
		// For sequence part
		List<ScriptSequence> sequenceList = this.script.scriptSequences;
		
		// Get the next sequence depending of 'sequenceStep'
		for (ScriptSequence seq : sequenceList)
		{
			// if the expected sequence is found => loop terminated
			if (seq.sequenceName.compareTo(sequenceStepName) == 0)
			{
				// sequence found
				sequence = seq; 
				
				break;
			}
		}
		
		// null when the sequence is not found
		return sequence;
	}
	
	private String executeScriptSequence2(ScriptSequence sequence) throws SessionException
	{
		SequenceResult sequenceResult = SequenceResult.Unknown;
		
		this.logger.writeLog(2, "[ESIMPatchScriptWorker] executeScriptSequence()");
		
		// Log to user 
		this.logger.writeLog(3, String.format("[SCRIPT] ---  Sequence '%s' ----",sequence.sequenceName));
		
		// Log SequenceStarted event through worker callback logger
		((ScriptWorkerBasicCallback) this.callback).logger.writeLog(3, "EVT scriptWorkerCallbackSequenceStarted (sequenceName=" + sequence.sequenceName + ")");
		
		// Run all command list contained in expected sequence 
		Verdict estimatedVerdict = Verdict.Failed;			
		List<ScriptCommand> sequenceCommandList = sequence.scriptCommands;
		
		// Set before the loop so a sequence with an empty command list counts as Passed and
		// follows onSuccess.
		sequenceResult = SequenceResult.Passed;

		
		// Execute all commands contained in sequence
		for (ScriptCommand scriptCommandElt : sequenceCommandList)
		{
			// Failed with hasVerdict() gives Failed. Failed without it gives NotApplicable. Both
			// lead to onError, and both are later rejected by isScriptReportOk.
			estimatedVerdict = this.executeCommand2(scriptCommandElt);
			
			// Set result depending on verdict for current command
			if (estimatedVerdict == Verdict.Passed)
			{
				// Verdict for this command is 'Passed' => go on with other command
				continue;
			}
			else if (estimatedVerdict == Verdict.Failed)
			{
				// Verdict for current command is 'Failed' => break execution of sequence
				
				// This verdict can be apply ?
				if(scriptCommandElt.hasVerdict() == true)
				{
					// Log to user that sequence verdict is 'Failed'
					this.logger.writeLog(3,"Applying 'Failed' verdict ...");
					
					// apply estimated verdict
					sequenceResult = SequenceResult.Failed;
				}
				else
				{
					// Log to user that sequence verdict is N/A
					this.logger.writeLog(5,"'Failed' verdict transformed to 'N/A' because verdict tag is set to 'no' ");
					
					// Set sequence result to not applicable
					sequenceResult = SequenceResult.NotApplicable;
				}
				
				break;
			}
			else // estimatedVerdict == Verdict.NotApplicable 
			{
				// Verdict for this command is 'N/A' => break execution of sequence
				sequenceResult = SequenceResult.Unknown;
				
				// Unknown matches no case in the switch below, so no next sequence is chosen and
				// the chain ends. isScriptReportOk later rejects the Unknown entry.
				break;
			}
		}// End of commands list loop
				
		// Log to user 
		this.logger.writeLog(3, "[SCRIPT] Sequence verdict : " + sequenceResult);
				
		// Update nextSequence depending on estimated result
		String nextSequence = null;
		// Recorded in the report entry so it shows which branch led to the next sequence.
		String onSelectSequenceAttributeName = null;
		
		switch (sequenceResult) 
		{
		case Failed : 
		case NotApplicable : 
			this.logger.writeLog(3, "using 'OnError' sequence name");
			onSelectSequenceAttributeName = "onError";
			nextSequence = sequence.onErrorSequenceName;
			break;
		case Passed : 
			this.logger.writeLog(3, "Using 'OnSuccess' sequence name");
			onSelectSequenceAttributeName = "onSuccess";
			nextSequence = sequence.onSuccessSequenceName;
			break;
		default : // resultSequence == Unknown
			// no next sequence
			break;
		}
		
		// log step to next-sequence
		if (nextSequence != null)
		{
			this.logger.writeLog(3, String.format("[SCRIPT] next sequence ('%s' used) => '%s'", onSelectSequenceAttributeName, nextSequence));
		}
		else
		{
			this.logger.writeLog(3, "[SCRIPT] No next sequence defined");
		}
		
		// Add result information to report
		this.report.sequenceResults.add(new SequenceReportEntry(sequence.sequenceName, sequenceResult, onSelectSequenceAttributeName, nextSequence));
		
		// Log SequenceTerminated event through worker callback logger
		((ScriptWorkerBasicCallback) this.callback).logger.writeLog(3, "EVT scriptWorkerCallbackSequenceTerminated (sequenceResult=>" + sequenceResult + ")");
		
		return nextSequence;
	}		
}
