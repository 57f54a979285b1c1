/*
 * Turns a parsed XML DOM document in the 2.x script layout into an ESIMPatchScript object.
 * extractScript collects the description, context, init and sequence children of the root element
 * and checks that each is present, with context limited to one. It then fills the script in a
 * fixed order: description, context, init, sequences, then a cross-reference check. The context
 * must be stored before init and sequences are parsed, because transmit commands read the script
 * protocol back from the script being built. The logger given to extractScript is kept in a field
 * that every private helper writes to.
 */
package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.script.extension.ESIMXMLPatchScriptInvalidFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to Load a XML 2.x format Secure Element patch script
 */
public class ESIMPatcherXMLScriptFormat2X extends AbstractESIMPatcherXMLScriptFormat {

	/**
	 * Logger shared by all private helpers; it is replaced on each extractScript call and stays
	 * null until the first call.
	 */
	private ILogPatcher _logPatcher = null;

	/**
	 * Default constructor
	 */
	public ESIMPatcherXMLScriptFormat2X() {
	}

	/**
	 * Entry point for one document. It validates the top-level layout, builds a new
	 * ESIMPatchScript part by part, checks that cross-references between the parts resolve, and
	 * returns the script. Any structural error ends the parse with an exception instead of
	 * returning a partial script.
	 */
	@Override
	public ESIMPatchScript extractScript(ILogPatcher logPatcher, Document document) throws ESIMPatchScriptException, IOException, ParserConfigurationException {

		// Stored before anything else because every helper called below logs through this field
		// rather than taking the logger as a parameter.
		_logPatcher = logPatcher;
		_logPatcher.writeInfo("Parsing XML patch ...");

		Element xmlRootElement = document.getDocumentElement();
		_logPatcher.writeDebug("XML root element:" + xmlRootElement.getNodeName());

		// All four section lookups below are drawn from this child node list of the root element.
		NodeList xmlRootNode = xmlRootElement.getChildNodes();

		List<Node> descriptionNodes = getNodesOnNodeList(xmlRootNode, "description");
		List<Node> contextNodes = getNodesOnNodeList(xmlRootNode, "context");
		List<Node> initNodes = getNodesOnNodeList(xmlRootNode, "init");
		List<Node> sequenceNodes = getNodesOnNodeList(xmlRootNode, "sequence");
		
		// A null list is logged as N/A so the counts can be printed before the validity checks
		// below reject it.
		_logPatcher.writeDebug("count <description> node = " + (descriptionNodes != null ? descriptionNodes.size() : "N/A"));
		_logPatcher.writeDebug("count <context> node = " + (contextNodes != null ? contextNodes.size() : "N/A"));
		_logPatcher.writeDebug("count <init> node = " + (initNodes != null ? initNodes.size() : "N/A"));
		_logPatcher.writeDebug("count <sequence> node = " + (sequenceNodes != null ? sequenceNodes.size() : "N/A"));
		
		// More than one description or init node is accepted, but only the first of each is used
		// when the script is built.
		if ((descriptionNodes == null) || (descriptionNodes.size() < 1)) {
			throw new ESIMXMLPatchScriptInvalidFileException("<description> node not defined !");
		}
		if ((contextNodes == null) || (contextNodes.size() < 1)) {
			throw new ESIMXMLPatchScriptInvalidFileException("<context> node not defined !");
		}
		// Context is the only section whose count is capped, so a second context node is rejected
		// rather than ignored.
		if (contextNodes.size() > 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<context> node must be unique !");
		}
		if ((initNodes == null) || (initNodes.size() < 1)) {
			throw new ESIMXMLPatchScriptInvalidFileException("<init> node not defined !");
		}
		// Every sequence node is kept, unlike description and init, where only the first node is
		// used.
		if ((sequenceNodes == null) || (sequenceNodes.size() < 1)) {
			throw new ESIMXMLPatchScriptInvalidFileException("no <sequence> node defined !");
		}

		_logPatcher.writeDebug("Creating eSIMPatchScript object ...");
		ESIMPatchScript eSIMPatchScript = new ESIMPatchScript();
		
		// Order matters: updateContextPart must run before updateInitPart and updateSequencePart,
		// because both read the protocol through getPatchScriptContext() when they parse transmit
		// commands.
		updateDescriptionPart(eSIMPatchScript, descriptionNodes.get(0));
		updateContextPart(eSIMPatchScript, contextNodes.get(0));
		updateInitPart(eSIMPatchScript, initNodes.get(0));
		updateSequencePart(eSIMPatchScript, sequenceNodes);
		
		// Runs last because it reads the init switch command and the full sequence list from the
		// finished script to resolve sequence names.
		checkConsistencyOfScript(eSIMPatchScript);

		return eSIMPatchScript;
	}

	/*
	 * Checking the Script consistency
	 * Ensure that all commands + command responses refer to an exist sequence in the script
	 */
	private void checkConsistencyOfScript(ESIMPatchScript eSIMPatchScript) throws ESIMPatchScriptException {
		
		_logPatcher.writeInfo("Checking Script consistency ...");

		// The init part always has a switch command here, because updateInitPart throws when none
		// was found.
		ESIMPatchScriptInit scriptInit = eSIMPatchScript.getPatchScriptInit();
		List<ESIMPatchScriptSequence> scriptSequenceList = eSIMPatchScript.getPatchScriptSequenceList();

		_logPatcher.writeInfo("Checking <init> sequence ...");
		
		// The switch command decides which sequence runs after init. Each of its expected
		// responses names a sequence through onMatch, and every such name must belong to a parsed
		// sequence.
		IESIMPatchScriptSwitchCommand initSwitchCommand = scriptInit.getSwitchCommand();
		
		if(initSwitchCommand instanceof ESIMPatchScriptSwitchCommandOpen) {
			ESIMPatchScriptSwitchCommandOpen initSwitchOpen = (ESIMPatchScriptSwitchCommandOpen)initSwitchCommand;
			List<ESIMPatchScriptSwitchCommandResponse> initSwitchCommandResponseList = initSwitchOpen.getResponseList();
			// Example: with sequences "patch" and "restore", a response with onMatch "patch"
			// passes, while onMatch "missing" throws and names the missing sequence.
			for (ESIMPatchScriptSwitchCommandResponse initSwitchCommandResponse : initSwitchCommandResponseList) {
				String onMatchSequence = initSwitchCommandResponse.getOnMatchSequence();
				if(isSequenceNameExist(onMatchSequence, scriptSequenceList) == false) {
					throw new ESIMPatchScriptException("Sequence named '" + onMatchSequence + "' used on <init> sequence not exist");
				}
			}
		} else if(initSwitchCommand instanceof ESIMPatchScriptSwitchCommandTransmitApdu) {
			ESIMPatchScriptSwitchCommandTransmitApdu initSwitchTransmitApdu = (ESIMPatchScriptSwitchCommandTransmitApdu)initSwitchCommand;
			List<ESIMPatchScriptSwitchCommandResponse> initSwitchCommandResponseList = initSwitchTransmitApdu.getResponseList();
			for (ESIMPatchScriptSwitchCommandResponse initSwitchCommandResponse : initSwitchCommandResponseList) {
				String onMatchSequence = initSwitchCommandResponse.getOnMatchSequence();
				if(isSequenceNameExist(onMatchSequence, scriptSequenceList) == false) {
					throw new ESIMPatchScriptException("Sequence named '" + onMatchSequence + "' used on <init> sequence not exist");
				}
			}
		} else {
			// Only the open and transmit-APDU switch variants are accepted; any other
			// implementation of the switch interface is rejected.
			throw new ESIMPatchScriptException("Invalid or unsupported Switch Command");
		}
		
		_logPatcher.writeInfo("Checking sequence(s) ...");
		
		// Names already checked, in document order. This repeats the duplicate-name check already
		// made in updateSequencePart.
		List<String> uniqueSequenceName = new ArrayList<>();
		for(ESIMPatchScriptSequence scriptSequence : scriptSequenceList) {
			
			String sequenceName = scriptSequence.getSequenceName();

			_logPatcher.writeVerbose(" - checking '" + sequenceName + "' sequence ...");
			
			if(uniqueSequenceName.contains(sequenceName)) {
				throw new ESIMPatchScriptException("Sequence with name '" + sequenceName + "' must be unique");
			}
			
			// Check onSuccess refer to an existing script sequence
			String onSuccessSequence = scriptSequence.getOnSuccessSequenceName();
			// A null or empty onSuccess means no follow-up sequence, so nothing is checked. Only a
			// direct self-reference is rejected; a chain such as A onSuccess B with B onSuccess A
			// passes these checks.
			if((onSuccessSequence != null) && (onSuccessSequence.isEmpty() == false)) {
				
				if(sequenceName.contentEquals(onSuccessSequence)) {
					throw new ESIMPatchScriptException("on '" + sequenceName + "' sequence, onSuccess must not call itself");
				}
								
				if(isSequenceNameExist(onSuccessSequence, scriptSequenceList) == false) {
					throw new ESIMPatchScriptException("onSuccess sequence named '" + onSuccessSequence + "' sequence must exist");
				}
			}
			
			// Check onError refer to an existing script sequence
			String onErrorSequence = scriptSequence.getOnErrorSequenceName();
			// Same rules as onSuccess: empty means none, the sequence may not name itself, and the
			// target must exist.
			if((onErrorSequence != null) && (onErrorSequence.isEmpty() == false)) {

				if(sequenceName.contentEquals(onErrorSequence)) {
					throw new ESIMPatchScriptException("on '" + sequenceName + "' sequence, onError must not call itself");
				}
				
				if(isSequenceNameExist(onErrorSequence, scriptSequenceList) == false) {
					throw new ESIMPatchScriptException("onError sequence named '" + onErrorSequence + "' sequence must exist");
				}
			}
			
			// Recorded only after all checks pass, so each sequence is compared only with the
			// sequences before it.
			uniqueSequenceName.add(sequenceName);
		}
		
		_logPatcher.writeInfo("Check terminated");
	}
	
	/**
	 * Linear scan that stops at the first sequence whose name matches exactly and case-sensitively
	 * through contentEquals. For example, "Patch" does not match "patch".
	 */
	private boolean isSequenceNameExist(String sequenceName, List<ESIMPatchScriptSequence> scriptSequenceList) {
		
		boolean isSequenceExist = false;
		for(ESIMPatchScriptSequence scriptSequence : scriptSequenceList) {
			if(scriptSequence.getSequenceName().contentEquals(sequenceName)) {
				isSequenceExist = true;		
				break;
			}
		}
		return isSequenceExist;
	}
	
	/**
	 * Stores the full text content of the first description node, without trimming, as the script
	 * description. Because getTextContent concatenates descendant text, any nested markup is
	 * flattened into one string.
	 */
	private void updateDescriptionPart(ESIMPatchScript eSIMPatchScript, Node descriptionNode) throws ESIMPatchScriptException {
		
		_logPatcher.writeDebug("ESIMPatcherLoader::updateDescriptionPart()");

		// Checks
		if(eSIMPatchScript == null) {
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}
		// Guards against being handed a node that is not the description element, for example a
		// text or comment node.
		if((descriptionNode.getNodeType() != Node.ELEMENT_NODE) || (descriptionNode.getNodeName().equals("description") == false)) {
			throw new ESIMPatchScriptException("Incorrect descriptionNode !");
		}
		
		eSIMPatchScript.setPatchDescription(descriptionNode.getTextContent());
	}
	
	/**
	 * Builds the context part. It needs exactly one protocol child whose trimmed text is exactly
	 * "apdu" (case-sensitive), and reads an optional maxExecutionSequence value. The context is
	 * attached to the script only at the end, so later parts see it only when this method
	 * completes without an error.
	 */
	private void updateContextPart(ESIMPatchScript eSIMPatchScript, Node contextNode) throws ESIMPatchScriptException {

		_logPatcher.writeDebug("ESIMPatcherLoader::updateContextPart()");

		// Checks
		if(eSIMPatchScript == null) {
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}
		if((contextNode.getNodeType() != Node.ELEMENT_NODE) || (contextNode.getNodeName().equals("context") == false)) {
			throw new ESIMPatchScriptException("Incorrect contextNode !");
		}
		
		ESIMPatchScriptContext scriptContext = new ESIMPatchScriptContext();

		// Update <protocol>
		List<Node> protocolNodes = getNodesOnNodeList(contextNode.getChildNodes(), "protocol");
		// Both a missing protocol and a duplicated protocol are errors; no default protocol is
		// assumed.
		if((protocolNodes == null) || (protocolNodes.size() == 0)) {
			throw new ESIMPatchScriptException("<protocol> node not defined !");
		}
		if(protocolNodes.size() != 1) {
			throw new ESIMPatchScriptException("<protocol> node must be unique !");
		}
		
		Node protocolNode = protocolNodes.get(0);
		if((protocolNode.getNodeType() != Node.ELEMENT_NODE) || (protocolNode.getNodeName().equals("protocol") == false)) {
			throw new ESIMPatchScriptException("Incorrect protocolNode !");
		}
		
		String scriptProtocol = protocolNode.getTextContent().trim();
		// Example: " apdu " is trimmed to "apdu" and accepted, while "APDU" or "tpdu" throws with
		// the value quoted.
		if(scriptProtocol.contentEquals("apdu")) {
			scriptContext.setScriptProtocol(ESIMPatchScriptProtocol.APDU);
		} else {
			throw new ESIMPatchScriptException("'" + scriptProtocol + "' protocol not supported !");
		}

		// Update <maxExecutionSequence> (optional)
		List<Node> maxExecutionSequenceNodes = getNodesOnNodeList(contextNode.getChildNodes(), "maxExecutionSequence");
		// Applied only when exactly one maxExecutionSequence node exists. With zero or with two or
		// more nodes the context keeps its default value and no error is raised.
		if((maxExecutionSequenceNodes != null) && (maxExecutionSequenceNodes.size() == 1)) {
			Node maxExecutionSequenceNode = maxExecutionSequenceNodes.get(0);
			if((maxExecutionSequenceNode.getNodeType() != Node.ELEMENT_NODE) || (maxExecutionSequenceNode.getNodeName().equals("maxExecutionSequence") == false)) {
				throw new ESIMPatchScriptException("Incorrect maxExecutionSequenceNode !");
			}
			String maxExecutionSequence = maxExecutionSequenceNode.getTextContent().trim();
			// Non-numeric text such as "ten" makes Integer.parseInt throw NumberFormatException,
			// which is not wrapped in ESIMPatchScriptException. "10" with surrounding spaces
			// parses as 10 after the trim.
			scriptContext.setMaxExecutionSequence(Integer.parseInt(maxExecutionSequence));
		}
		
		eSIMPatchScript.setPatchScriptContext(scriptContext);
	}
	
	/**
	 * Builds the init part from the element children of the first init node, in document order.
	 * Plain commands (open, close, transmit, delay) may come first and are collected into a list.
	 * Exactly one switch command must follow, and it must come after them. Example: open,
	 * transmit, switch-open gives two commands and one switch; switch-open then transmit throws.
	 */
	private void updateInitPart(ESIMPatchScript eSIMPatchScript, Node initNode) throws ESIMPatchScriptException {

		_logPatcher.writeDebug("ESIMPatcherLoader::updateInitPart()");

		// Checks
		if(eSIMPatchScript == null) {
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}
		if((initNode.getNodeType() != Node.ELEMENT_NODE) || (initNode.getNodeName().equals("init") == false)) {
			throw new ESIMPatchScriptException("Incorrect initNode !");
		}

		ESIMPatchScriptInit scriptInit = new ESIMPatchScriptInit();
		
		List<IESIMPatchScriptCommand> scriptCommandList = new ArrayList<>();
		
		NodeList initChildNodeList = initNode.getChildNodes();
		// Only element children are walked, so whitespace text and comments between commands do
		// not reach the switch below.
		List<Node> commandNodeList = getNodesElementOnNodeList(initChildNodeList);
		
		_logPatcher.writeDebug("Parsing commandNode ...");
		
		for (Node commandNode : commandNodeList) {
			
			_logPatcher.writeDebug("commandNode => " + commandNode.getNodeName());

			switch (commandNode.getNodeName()) {
			case "switch-open": {
				_logPatcher.writeDebug("Managing <switch-open> ...");
				// A second switch command of either kind is rejected, because the init part holds
				// a single switch.
				if(scriptInit.getSwitchCommand() != null) {
					throw new ESIMPatchScriptException("Only one Switch command must be present on the script !");
				}
				IESIMPatchScriptSwitchCommand initSwitchCommand = extractSwitchOpenCommand(commandNode);
				scriptInit.setSwitchCommand(initSwitchCommand);
				break;
			}
				
			case "switch-transmit": {
				_logPatcher.writeDebug("Managing <switch-transmit> ...");
				if(scriptInit.getSwitchCommand() != null) {
					throw new ESIMPatchScriptException("Only one Switch command must be present on the script !");
				}
								
				// Reads the protocol stored earlier by updateContextPart; this is why the context
				// has to be parsed before init.
				ESIMPatchScriptProtocol scriptProtocol = eSIMPatchScript.getPatchScriptContext().getScriptProtocol();
				switch(scriptProtocol) {
				case APDU:
					IESIMPatchScriptSwitchCommand initSwitchCommand = extractSwitchTransmitApduCommand(commandNode);
					scriptInit.setSwitchCommand(initSwitchCommand);
					break;
				default:
					// Any protocol other than APDU is rejected for a switch-transmit command.
					throw new ESIMPatchScriptWorkerException("<init><switch-transmit> not supported for '" + scriptProtocol + "' protocol !");
				}
				break;
			}
				
			case "open":
			case "close":
			case "transmit":
			case "delay": {
				// The switch command must be the final command of init, so any plain command found
				// after it ends the parse.
				if(scriptInit.getSwitchCommand() != null) {
					throw new ESIMPatchScriptException("Using a command after a switch command is forbidden !");
				}
				IESIMPatchScriptCommand scriptCommand = extractScriptCommand(eSIMPatchScript, commandNode);
				// Kept as a guard; extractScriptCommand either returns a built command or throws
				// for unknown names.
				if(scriptCommand == null) {
					throw new ESIMPatchScriptException("Script command is null !");
				}
				scriptCommandList.add(scriptCommand);
				break;
			}

			default:
				// Any other element name inside init, including a sequence element, is rejected as
				// an invalid file.
				throw new ESIMXMLPatchScriptInvalidFileException("<init><" + commandNode.getNodeName() + "> not supported !");
			}
		}
		
		// Init is valid only with a switch command, because that command is what hands control to
		// a named sequence.
		if(scriptInit.getSwitchCommand() == null) {
			throw new ESIMPatchScriptException("No Switch command present on the script !");
		}
		
		// When init holds only the switch command, setCommandList is never called and the init
		// keeps whatever command list it was created with.
		if(scriptCommandList.size() > 0) {
			scriptInit.setCommandList(scriptCommandList);
		}
		
		eSIMPatchScript.setPatchScriptInit(scriptInit);
	}

	/**
	 * Maps one command element to its command object by element name, and is used for the plain
	 * commands in init. It mirrors the switch inside updateSequencePart. The transmit branch
	 * depends on the protocol already being stored in the script context.
	 */
	private IESIMPatchScriptCommand extractScriptCommand(ESIMPatchScript eSIMPatchScript, Node commandNode) throws ESIMPatchScriptException {
		
		IESIMPatchScriptCommand scriptCommand = null;
		
		switch(commandNode.getNodeName()) {
		case "open":
			scriptCommand = extractScriptCommandOpen(commandNode);
			break;
		case "close":
			scriptCommand = extractScriptCommandClose(commandNode);
			break;
		case "transmit":
			ESIMPatchScriptProtocol scriptProtocol = eSIMPatchScript.getPatchScriptContext().getScriptProtocol();
			switch(scriptProtocol) {
			case APDU:
				scriptCommand = extractScriptCommandTransmitApdu(commandNode);
				break;
			default:
				throw new ESIMPatchScriptWorkerException("<init><sequence><transmit> not supported for '" + eSIMPatchScript.getPatchScriptContext().getScriptProtocol() + "' protocol !");
			}
			break;
		case "delay":
			scriptCommand = extractScriptCommandDelay(commandNode);
			break;
		default:
			throw new ESIMPatchScriptException("<sequence><" + commandNode.getNodeName() + "> not supported !");
		}
		
		return scriptCommand;
	}
	
	/**
	 * Builds a switch-open command from a switch-open element; a null node gives a null result.
	 * The description is optional and defaults to the element name "switch-open". At least one aid
	 * is required and only the first is used. Each response element becomes an expected response
	 * that is linked by its onMatch attribute to a sequence name.
	 */
	private IESIMPatchScriptSwitchCommand extractSwitchOpenCommand(Node switchCommandDetailNode) throws ESIMPatchScriptException {
		
		_logPatcher.writeDebug("ESIMPatcherLoader::extractSwitchOpenCommand()");

		ESIMPatchScriptSwitchCommandOpen initCommand = null;
		
		if(switchCommandDetailNode != null) {
			
			initCommand = new ESIMPatchScriptSwitchCommandOpen();
			List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList = new ArrayList<>();
			
			// Update Description (if present)
			List<Node> descriptionNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "description");
			String description = null;
			if((descriptionNodeList != null) && (descriptionNodeList.size() > 0)) {
				if(descriptionNodeList.size() > 1) {
					throw new ESIMPatchScriptException("<init><swich-open><description> contains more than one element");
				}
				description = descriptionNodeList.get(0).getTextContent().trim();
				_logPatcher.writeDebug("description=" + description);
			}
			// The element name is used as the description when the description is absent or blank
			// after trimming.
			initCommand.setDescription((description == null) || (description.isEmpty()) ? switchCommandDetailNode.getNodeName() : description);

			// Update AID
			List<Node> aidNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "aid");
			if((aidNodeList == null) || (aidNodeList.size() < 1)) {
				throw new ESIMXMLPatchScriptInvalidFileException("<init><switch-open> node does not contains <aid> elements !");
			}
			// Only space characters are removed, so "A0 00 00" becomes "A00000"; tabs and line
			// breaks in the text are kept. Any extra aid elements are ignored.
			String aid = aidNodeList.get(0).getTextContent().replace(" ", "");
			_logPatcher.writeDebug("aid=" + aid);
			initCommand.setAID(aid);

			
			_logPatcher.writeDebug("extracting list of expected response ...");
			List<Node> responseNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
			
			// No minimum number of responses is enforced here, whereas switch-transmit requires at
			// least one.
			for (Node responseNode : responseNodeList) {
				// Update Response expected (1..n)
				String onMatchSequence = getNodeAttribute(responseNode, "onMatch");
				// Response text loses its spaces, so "90 00" is stored as "9000".
				String responseExpected = responseNode.getTextContent().replace(" ", "");
				
				// A missing onMatch and an empty onMatch are reported separately; either one ends
				// the parse.
				if(onMatchSequence == null) {
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch Open Command !");
				}
				
				if(onMatchSequence.isEmpty()) {
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch Open Command !");
				}
				
				if((responseExpected == null) || (responseExpected.isEmpty())) {
					throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch Open Command !");
				}

				_logPatcher.writeDebug("onMatchSequence=" + onMatchSequence);
				_logPatcher.writeDebug("responseExpected=" + responseExpected);
				
				_logPatcher.writeDebug("Adding expected response ...");
				ESIMPatchScriptSwitchCommandResponse openCommandResponse = new ESIMPatchScriptSwitchCommandResponse();
				openCommandResponse.setOnMatchSequence(onMatchSequence);
				openCommandResponse.setResponseExpected(responseExpected);
				openCommandResponseList.add(openCommandResponse);
			}
			
			_logPatcher.writeDebug("Adding '" + openCommandResponseList.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
			initCommand.setResponseList(openCommandResponseList);
		}
		
		return initCommand;
	}
	
	/**
	 * Builds a switch-transmit command for the APDU protocol; a null node gives a null result. It
	 * needs exactly one send element holding a valid APDU and at least one response, and each
	 * response links to a sequence through onMatch. The description defaults to the element name
	 * "switch-transmit".
	 */
	private IESIMPatchScriptSwitchCommand extractSwitchTransmitApduCommand(Node switchCommandDetailNode) throws ESIMPatchScriptException {
		
		_logPatcher.writeDebug("ESIMPatcherLoader::extractSwitchTransmitApduCommand()");

		ESIMPatchScriptSwitchCommandTransmitApdu initCommand = null;
		
		if(switchCommandDetailNode != null) {
			
			initCommand = new ESIMPatchScriptSwitchCommandTransmitApdu();
			List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList = new ArrayList<>();
			
			// Update Description (if present)
			List<Node> descriptionNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "description");
			String description = null;
			if((descriptionNodeList != null) && (descriptionNodeList.size() > 0)) {
				if(descriptionNodeList.size() > 1) {
					throw new ESIMPatchScriptException("<init><switch-transmit><description> contains more than one element");
				}
				description = descriptionNodeList.get(0).getTextContent().trim();
				_logPatcher.writeDebug("description=" + description);
			}
			initCommand.setDescription((description == null) || (description.isEmpty()) ? switchCommandDetailNode.getNodeName() : description);

			// Update Apdu Command
			List<Node> sendNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "send");
			if((sendNodeList == null) || (sendNodeList.size() == 0)) {
				throw new ESIMPatchScriptException("<init><switch-transmit> node must contains one <send> element !");				
			}
			if(sendNodeList.size() > 1) {
				throw new ESIMPatchScriptException("<init><switch-transmit> node must contains only one <send> element !");
			}
			// Spaces are removed before validation, so "00 A4 04 00" is checked and stored as
			// "00A40400".
			String apduCommand = sendNodeList.get(0).getTextContent().replace(" ", "");
			if(isValidApduCommand(apduCommand) == false) {
				throw new ESIMPatchScriptException("<init><switch-transmit><send> is incorrect !");				
			}
			_logPatcher.writeDebug("send=" + apduCommand);
			initCommand.setApduCommand(apduCommand);			

			// Unlike switch-open, a switch-transmit with no response element is rejected.
			List<Node> responseNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
			if((responseNodeList == null) || (responseNodeList.size() == 0)) {
				throw new ESIMPatchScriptException("<init><switch-transmit> node must contains one or more <response> element !");				
			}
			
			for (Node responseNode : responseNodeList) {
				// Update Response expected (1..n)
				String onMatchSequence = getNodeAttribute(responseNode, "onMatch");
				// Response text here is only trimmed, not stripped of inner spaces, so "90 00"
				// keeps its space, unlike the switch-open responses.
				String responseExpected = responseNode.getTextContent().trim();
				
				if(onMatchSequence == null) {
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch TransmitApdu Command !");
				}
				
				if(onMatchSequence.isEmpty()) {
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch TransmitApdu Command !");
				}
				
				if((responseExpected == null) || (responseExpected.isEmpty())) {
					throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch TransmitApdu Command !");
				}

				_logPatcher.writeDebug("onMatchSequence=" + onMatchSequence);
				_logPatcher.writeDebug("responseExpected=" + responseExpected);
				
				_logPatcher.writeDebug("Adding expected response ...");
				ESIMPatchScriptSwitchCommandResponse openCommandResponse = new ESIMPatchScriptSwitchCommandResponse();
				openCommandResponse.setOnMatchSequence(onMatchSequence);
				openCommandResponse.setResponseExpected(responseExpected);
				openCommandResponseList.add(openCommandResponse);
			}
			
			_logPatcher.writeDebug("Adding '" + openCommandResponseList.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
			initCommand.setResponseList(openCommandResponseList);
		}
		
		return initCommand;
	}

	/**
	 * Builds one sequence object per sequence node, in document order. A name attribute is
	 * required and must not repeat. onSuccess and onError are stored only when non-empty. Each
	 * sequence must contain at least one recognised command, and the references between sequences
	 * are checked afterwards by checkConsistencyOfScript.
	 */
	private void updateSequencePart(ESIMPatchScript eSIMPatchScript, List<Node> sequenceNodes) throws ESIMPatchScriptException {
		
		_logPatcher.writeDebug("ESIMPatcherLoader::updateSequencePart()");
		
		// Checks
		if(eSIMPatchScript == null) {
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}

		List<ESIMPatchScriptSequence> scriptSequencesList = new ArrayList<>();
		// The names seen so far; a set gives the duplicate lookup without scanning the sequence
		// list.
		Set<String> sequenceNameList = new HashSet<>();
		
		for (Node sequenceNode : sequenceNodes) {
			ESIMPatchScriptSequence scriptSequence = new ESIMPatchScriptSequence();
			
			_logPatcher.writeDebug("Parsing sequenceNode ...");
			
			// Check Sequence Node Name attribute
			String sequenceName = getNodeAttribute(sequenceNode, "name");
			// Only a missing name attribute is rejected here; an empty name passes this check.
			if(sequenceName == null) {
				throw new ESIMXMLPatchScriptInvalidFileException("<sequence> node element must contains 'name' attribute !");
			}
			if(sequenceNameList.contains(sequenceName)) {
				throw new ESIMXMLPatchScriptDuplicateSequenceNameException("<sequence> element already exist with same '" + sequenceName + "' name attribute !");
			}
			_logPatcher.writeInfo("sequence with name='" + sequenceName + "' not yet exist => manage it ...");
			sequenceNameList.add(sequenceName);
			scriptSequence.setSequenceName(sequenceName);
			
			// Update onError & onSuccess
			String onSuccessSequenceName = getNodeAttribute(sequenceNode, "onSuccess");
			String onErrorSequenceName = getNodeAttribute(sequenceNode, "onError");
			// Empty attribute values are treated as absent, so the sequence keeps no follow-up
			// name and the consistency check skips it.
			if((onSuccessSequenceName != null) && (onSuccessSequenceName.isEmpty() == false)) {
				scriptSequence.setOnSuccessSequenceName(onSuccessSequenceName);
			}
			if((onErrorSequenceName != null) && (onErrorSequenceName.isEmpty() == false)) {
				scriptSequence.setOnErrorSequenceName(onErrorSequenceName);
			}
			
			List<IESIMPatchScriptCommand> scriptCommandList = new ArrayList<>();
			
			NodeList sequenceChildNodeList = sequenceNode.getChildNodes();
			// Only element children are parsed as commands; text and comment nodes are skipped.
			List<Node> commandNodeList = getNodesElementOnNodeList(sequenceChildNodeList);
			
			_logPatcher.writeDebug("Parsing commandNode ...");
			
			for (Node commandNode : commandNodeList) {
				
				_logPatcher.writeDebug("commandNode => " + commandNode.getNodeName());
				IESIMPatchScriptCommand scriptCommand = null;

				switch(commandNode.getNodeName()) {
				case "open":
					scriptCommand = extractScriptCommandOpen(commandNode);
					break;

				case "close":
					scriptCommand = extractScriptCommandClose(commandNode);
					break;

				case "transmit":
					// The protocol comes from the context stored earlier, so a transmit inside a
					// sequence is parsed according to the script protocol.
					ESIMPatchScriptProtocol scriptProtocol = eSIMPatchScript.getPatchScriptContext().getScriptProtocol();
					switch(scriptProtocol) {
					case APDU:
						scriptCommand = extractScriptCommandTransmitApdu(commandNode);
						break;
					default:
						throw new ESIMPatchScriptWorkerException("<init><sequence><transmit> not supported for '" + eSIMPatchScript.getPatchScriptContext().getScriptProtocol() + "' protocol !");
					}
					break;

				case "delay":
					scriptCommand = extractScriptCommandDelay(commandNode);
					break;

				default:
					// Unlike init, a sequence accepts no switch commands, and any element name
					// other than the four plain commands is rejected.
					throw new ESIMPatchScriptException("<sequence><" + commandNode.getNodeName() + "> not supported !");
				}
				
				if(scriptCommand == null) {
					throw new ESIMPatchScriptException("Script sequence not defined !");
				}
				scriptCommandList.add(scriptCommand);
			}
			
			// A sequence that has no command elements is an error, not an empty step.
			if(scriptCommandList.size() == 0) {
				throw new ESIMPatchScriptException("A script sequence must contains one or more valid command !");
			}
			
			scriptSequence.setSequenceCommandList(scriptCommandList);
			scriptSequencesList.add(scriptSequence);
		}

		// The caller already rejects an empty node list, and each loop pass either adds a sequence
		// or throws, so this is reached only when the method is called with an empty list.
		if(scriptSequencesList.size() == 0) {
			throw new ESIMPatchScriptException("Script must contains one or more valid sequence !");
		}
		
		_logPatcher.writeDebug("Adding '" + scriptSequencesList.size() + "' ESIMPatchScriptSequence to sequenceList ...");
		eSIMPatchScript.setPatchScriptSequenceList(scriptSequencesList);
	}

	/**
	 * Builds a delay command with an optional description and exactly one duration element. The
	 * trimmed duration text is parsed as an int; non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private IESIMPatchScriptCommand extractScriptCommandDelay(Node commandDetailNode) throws ESIMPatchScriptException {

		_logPatcher.writeDebug("ESIMPatcherLoader::extractScriptCommandDelay()");

		ESIMPatchScriptCommandDelay scriptCommand = new ESIMPatchScriptCommandDelay();
		
		// Update Description (if present)
		List<Node> descriptionNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "description");
		String description = null;
		if((descriptionNodeList != null) && (descriptionNodeList.size() > 0)) {
			if(descriptionNodeList.size() > 1) {
				throw new ESIMXMLPatchScriptInvalidFileException("<delay><description> contains more than one element");
			}
			description = descriptionNodeList.get(0).getTextContent().trim();
			_logPatcher.writeDebug("description=" + description);
		}
		scriptCommand.setDescription((description == null) || (description.isEmpty()) ? commandDetailNode.getNodeName() : description);

		// Update duration
		List<Node> durationNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "duration");
		if(durationNodeList.size() < 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<delay> node does not contains <duration> elements !");
		}
		if(durationNodeList.size() > 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<delay> node contains too many <duration> elements !");
		}

		String duration = durationNodeList.get(0).getTextContent().trim();
		_logPatcher.writeDebug("duration=" + duration);
		scriptCommand.setDuration(Integer.parseInt(duration));
		
		return scriptCommand;
	}
	
	/**
	 * Builds an open command. It needs exactly one aid, stored with spaces removed, and exactly
	 * one receive, stored trimmed. The receive text is not checked for being empty or hexadecimal,
	 * unlike the receive of a transmit command.
	 */
	private IESIMPatchScriptCommand extractScriptCommandOpen(Node commandDetailNode) throws ESIMPatchScriptException {

		_logPatcher.writeDebug("ESIMPatcherLoader::extractScriptCommandOpen()");

		ESIMPatchScriptCommandOpen scriptCommand = new ESIMPatchScriptCommandOpen();
		
		// Update Description (if present)
		List<Node> descriptionNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "description");
		String description = null;
		if((descriptionNodeList != null) && (descriptionNodeList.size() > 0)) {
			if(descriptionNodeList.size() > 1) {
				throw new ESIMXMLPatchScriptInvalidFileException("<open><description> contains more than one element");
			}
			description = descriptionNodeList.get(0).getTextContent().trim();
			_logPatcher.writeDebug("description=" + description);
		}
		scriptCommand.setDescription((description == null) || (description.isEmpty()) ? commandDetailNode.getNodeName() : description);

		// Update AID
		List<Node> aidNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "aid");
		if(aidNodeList.size() < 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<open> node does not contains <aid> elements !");
		}
		if(aidNodeList.size() > 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<open> node contains too many <aid> elements !");
		}

		String aid = aidNodeList.get(0).getTextContent().replace(" ", "");
		_logPatcher.writeDebug("aid=" + aid);
		scriptCommand.setAID(aid);

		// Update Response expected
		List<Node> receiveNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		if(receiveNodeList.size() < 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<open> node does not contains <receive> elements !");
		}
		if(receiveNodeList.size() > 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<open> node contains too many <receive> elements !");
		}

		String receive = receiveNodeList.get(0).getTextContent().trim();
		_logPatcher.writeDebug("receive=" + receive);
		scriptCommand.setExpectedResponse(receive);
		
		return scriptCommand;
	}
	
	/**
	 * Builds a close command, whose only content is the optional description, which defaults to
	 * the element name "close".
	 */
	private IESIMPatchScriptCommand extractScriptCommandClose(Node commandDetailNode) throws ESIMPatchScriptException {

		_logPatcher.writeDebug("ESIMPatcherLoader::extractScriptCommandClose()");

		ESIMPatchScriptCommandClose scriptCommand = new ESIMPatchScriptCommandClose();
		
		// Update Description (if present)
		List<Node> descriptionNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "description");
		String description = null;
		if((descriptionNodeList != null) && (descriptionNodeList.size() > 0)) {
			if(descriptionNodeList.size() > 1) {
				throw new ESIMXMLPatchScriptInvalidFileException("<close><description> contains more than one element");
			}
			description = descriptionNodeList.get(0).getTextContent().trim();
			_logPatcher.writeDebug("description=" + description);
		}
		scriptCommand.setDescription((description == null) || (description.isEmpty()) ? commandDetailNode.getNodeName() : description);

		return scriptCommand;
	}

	/**
	 * Builds an APDU transmit command. It needs exactly one send, validated by isValidApduCommand,
	 * and exactly one non-empty receive; both are stored with spaces removed. The description is
	 * not trimmed here, unlike in the other commands, so surrounding whitespace is kept. The loop
	 * attribute sets how many times the command is repeated.
	 */
	private IESIMPatchScriptCommand extractScriptCommandTransmitApdu(Node commandDetailNode) throws ESIMPatchScriptException {

		_logPatcher.writeDebug("ESIMPatcherLoader::extractScriptCommandTransmitApdu()");

		ESIMPatchScriptCommandTransmitApdu scriptCommand = new ESIMPatchScriptCommandTransmitApdu();
		
		// Update Description (if present)
		List<Node> descriptionNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "description");
		String description = null;
		if((descriptionNodeList != null) && (descriptionNodeList.size() > 0)) {
			if(descriptionNodeList.size() > 1) {
				throw new ESIMXMLPatchScriptInvalidFileException("<transmit><description> contains more than one element");
			}
			description = descriptionNodeList.get(0).getTextContent();
			_logPatcher.writeDebug("description=" + description);
		}
		scriptCommand.setDescription((description == null) || (description.isEmpty()) ? commandDetailNode.getNodeName() : description);

		// Update Apdu Command
		List<Node> sendNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "send");
		if(sendNodeList.size() < 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<transmit> node does not contains <send> elements !");
		}
		if(sendNodeList.size() > 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<transmit> node contains too many <send> elements !");
		}
		String send = sendNodeList.get(0).getTextContent().replace(" ", "");
		_logPatcher.writeDebug("send=" + send);
		// The send value is validated only after the spaces are removed, so "80 CA 00 FE" passes
		// as "80CA00FE".
		if(isValidApduCommand(send) == false) {
			throw new ESIMPatchScriptException("<transmit><send> is incorrect !");
		}
		scriptCommand.setApduCommand(send);
		
		// Update Response expected
		List<Node> receiveNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		if(receiveNodeList.size() < 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<transmit> node does not contains <receive> elements !");
		}
		if(receiveNodeList.size() > 1) {
			throw new ESIMXMLPatchScriptInvalidFileException("<transmit> node contains too many <receive> elements !");
		}

		String receive = receiveNodeList.get(0).getTextContent().replace(" ", "");
		_logPatcher.writeDebug("receive=" + receive);
		// A receive made only of spaces is also rejected, because the spaces are removed before
		// this length check.
		if(receive.length() == 0) {
			throw new ESIMXMLPatchScriptInvalidFileException("<transmit><receive> node is empty !");
		}
		scriptCommand.setExpectedApduResponse(receive);
		
		// Update optional loop value
		String loopAttribute = getNodeAttribute(commandDetailNode, "loop", "1");
		scriptCommand.setLoopCounter(Integer.parseInt(loopAttribute));

		return scriptCommand;
	}
	
	/**
	 * Check if given APDU command is a valid one : digits elements counts at least 8 elements & is 2 digits aligned &
	 * all elements must be HEX digits
	 * 
	 * @param apduCommand Apdu command
	 * @return TRUE if APDU command is valid, otherwise FALSE
	 */
	private boolean isValidApduCommand(String apduCommand) {

		// Each check throws so that the reason can be logged in one place; the catch converts any
		// failure into a false result instead of letting the exception reach the caller.
		boolean isValid = false;

		try {
			// Callers remove spaces first, so the length counts hex digits only. "00A404" has 6
			// digits and fails, while "00A40400" has 8 and passes this check.
			if ((apduCommand == null) || (apduCommand.length() < 8)) {
				throw new ESIMPatchScriptException("APDU command is too small !");
			}

			// Each byte needs two hex digits, so an odd length such as 7 in "00A4040" is rejected.
			if ((apduCommand.length() % 2) != 0) {
				throw new ESIMPatchScriptException("APDU command have an incorrect length !");
			}

			// String.matches must match the whole string, so one character outside 0-9, a-f or
			// A-F, as in "00A4040G", makes the command invalid.
			if (!apduCommand.matches("[0-9a-fA-F]+")) {
				throw new ESIMPatchScriptException("APDU command contains incorrect digits !");
			}

			isValid = true;

		} catch (ESIMPatchScriptException | PatternSyntaxException exception) {
			// Invalid input is only logged as a warning here; the callers turn the false result
			// into their own exception.
			_logPatcher.writeWarning("Invalid APDU Command : " + exception.getMessage());
		}

		return isValid;
	}
}
