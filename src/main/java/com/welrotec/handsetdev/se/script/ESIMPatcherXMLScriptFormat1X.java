package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.script.extension.ESIMXMLPatchScriptInvalidFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns an already validated format 1.x patch script DOM into an ESIMPatchScript. Every structural
 * rule below is enforced by throwing, so a script is returned only when all sections were read
 * without error.
 */
public class ESIMPatcherXMLScriptFormat1X extends AbstractESIMPatcherXMLScriptFormat
{
    /**
     * Each extractScript call replaces this logger, and every private helper writes to it. The
     * helpers must only run after it has been set, and two overlapping extractions on one instance
     * would share the later logger.
     */
    private ILogPatcher _logPatcher = null;
    /**
     * Construction
     */
	public ESIMPatcherXMLScriptFormat1X()
	{
        super();
	}

    /**
     * This method should be invoked only after successful loading of a correct xml script file !
     * CAUTION !! This method MUST be invoked only after successful validation of xml script file !!!!!
     * Extract all ESIM Patcher nodes and save it on memory object in order to be used at runtime.
     *
     * @param logPatcher - logger objet
     * @param document   - parsed xml document ready to be extracted
     * @return a full loaded Script object
     * @throws ESIMPatchScriptException            raised when a syntax error is reached
     * @throws IOException                         raised in case of any IO issue
     * @throws ParserConfigurationException        raised in case of xml parser issue
     */
	public ESIMPatchScript extractScript(ILogPatcher logPatcher, Document document) throws ESIMPatchScriptException,
                                                                                     IOException,
                                                                                     ParserConfigurationException
	{
		// This must come before any helper call, because every helper logs through the field. A
		// null logPatcher fails with a NullPointerException on the next line.
		_logPatcher = logPatcher;

		_logPatcher.writeInfo("Parsing XML patch ...");
		Element xmlRootElement = document.getDocumentElement();
        _logPatcher.writeInfo("XML root element:" + xmlRootElement.getNodeName());
        // Only direct children of the root are searched, so sections nested deeper in the document
        // are not seen.
        NodeList xmlRootNode     = xmlRootElement.getChildNodes();
        List<Node> descriptionNodes   = getNodesOnNodeList(xmlRootNode, "description");
        List<Node> contextNodes       = getNodesOnNodeList(xmlRootNode, "context");
        List<Node> initNodes          = getNodesOnNodeList(xmlRootNode, "init");
        List<Node> sequenceNodes      = getNodesOnNodeList(xmlRootNode, "sequence");

        _logPatcher.writeDebug("count <description> node = " + descriptionNodes.size());
        _logPatcher.writeDebug("count <context> node = " + (contextNodes != null ? contextNodes.size() : "N/A"));
        _logPatcher.writeDebug("count <init> node = " + initNodes.size());
        _logPatcher.writeDebug("count <sequence> node = " + sequenceNodes.size());

        // Checks run in the order description, init, sequence, so a file missing several sections
        // reports only the first. Extra <description> or <init> nodes are ignored, since only
        // get(0) is used.
        if(descriptionNodes.size() < 1)
        {
            throw new ESIMPatchScriptException("<description> node not defined !");
        }
        if(initNodes.size() < 1)
        {
            throw new ESIMPatchScriptException("<init> node not defined !");
        }
        if(sequenceNodes.size() < 1)
        {
            throw new ESIMPatchScriptException("no <sequence> node defined !");
        }

        _logPatcher.writeDebug("Creating eSIMPatchScript object ...");
        // The script object is created only after all mandatory sections are known to exist.
        ESIMPatchScript eSIMPatchScript = new ESIMPatchScript();

        // update <description> node
		updateDescriptionPart(eSIMPatchScript, descriptionNodes.get(0));

		// update <context> node (optional)
        if(contextNodes != null && contextNodes.size() > 0)
        {
            // Only the first <context> node is read. A script without one keeps whatever context
            // ESIMPatchScript holds by default.
            updateContextPart(eSIMPatchScript, contextNodes.get(0));
        }

		// update <init> node
		updateInitPart(eSIMPatchScript, initNodes.get(0));

		// update <sequence> node
		updateSequencePart(eSIMPatchScript, sequenceNodes);

		return eSIMPatchScript;
	}


    /**
     * This method update all informations from <description> node
     *
     * @param eSIMPatchScript object model of xml esim-patch file
     * @param descriptionNode pointer on <description> node
     * @throws ESIMPatchScriptException raised in case of any runtime error
     */
	private void updateDescriptionPart(ESIMPatchScript eSIMPatchScript,
			                           Node           descriptionNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::updateDescriptionPart()");
		if(eSIMPatchScript == null)
		{
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}
        // extractScript already selects this node by name. This check guards other callers passing
        // an arbitrary node.
        if(descriptionNode.getNodeType() != Node.ELEMENT_NODE || !descriptionNode.getNodeName().equals("description"))
        {
            throw new ESIMPatchScriptException("Incorrect descriptionNode !");
        }
        // getTextContent joins all descendant text, including indentation and line breaks, and it
        // is stored untrimmed.
        eSIMPatchScript.setPatchDescription(descriptionNode.getTextContent());
	}

    /**
     *  This method update Script Context
     *
     * @param eSIMPatchScript object model of xml esim-patch file
     * @param contextNode     pointer on <context> node
     * @throws ESIMPatchScriptException raised in case of any runtime error
     */
    private void updateContextPart(ESIMPatchScript eSIMPatchScript,
                                   Node           contextNode) throws ESIMPatchScriptException
    {
        _logPatcher.writeInfo("ESIMPatcherLoader::updateContextPart()");
        if(eSIMPatchScript == null)
        {
            throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
        }
        if(contextNode.getNodeType() != Node.ELEMENT_NODE || !contextNode.getNodeName().equals("context"))
        {
            throw new ESIMPatchScriptException("Incorrect contextNode !");
        }
        ESIMPatchScriptContext scriptContext = new ESIMPatchScriptContext();
        List<Node> maxExecutionSequenceNodes   = getNodesOnNodeList(contextNode.getChildNodes(), "maxExecutionSequence");
        // The value is read only when exactly one <maxExecutionSequence> child exists. With zero
        // or several, no error is raised and the context keeps its own default.
        if(maxExecutionSequenceNodes != null && maxExecutionSequenceNodes.size() == 1)
        {
            Node maxExecutionSequenceNode = maxExecutionSequenceNodes.get(0);
            if (maxExecutionSequenceNode.getNodeType() != Node.ELEMENT_NODE || !maxExecutionSequenceNode.getNodeName().equals("maxExecutionSequence"))
            {
                throw new ESIMPatchScriptException("Incorrect maxExecutionSequenceNode !");
            }
            String maxExecutionSequence = maxExecutionSequenceNode.getTextContent();
            // Integer.parseInt does not trim and throws an unchecked NumberFormatException rather
            // than ESIMPatchScriptException, so "5" gives 5 but "\n  5\n" or "5.0" aborts
            // extraction.
            scriptContext.setMaxExecutionSequence(Integer.parseInt(maxExecutionSequence));
        }
        // The context is attached even when no <maxExecutionSequence> was read.
        eSIMPatchScript.setPatchScriptContext(scriptContext);
    }

    /**
	 *  This method update all informations from <init> node
     *
	 * @param eSIMPatchScript object model of xml esim-patch file
	 * @param initNode        pointer on <init> node
	 * @throws ESIMPatchScriptException raised in case of any runtime error
	 */
	private void updateInitPart(ESIMPatchScript eSIMPatchScript,
			                    Node           initNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::updateInitPart()");
		if(eSIMPatchScript == null)
		{
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}
        if(initNode.getNodeType() != Node.ELEMENT_NODE || !initNode.getNodeName().equals("init"))
        {
            throw new ESIMPatchScriptException("Incorrect initNode !");
        }

        List<Node> commandNodes       = getNodesOnNodeList(initNode.getChildNodes(), "command");
        List<Node> switchCommandNodes = getNodesOnNodeList(initNode.getChildNodes(), "switch-command");
        // Exactly one <switch-command> is required in <init>, whereas <command> nodes are
        // optional.
        if(switchCommandNodes.size() < 1)
        {
            throw new ESIMPatchScriptException("<init><switch-command> node not defined !");
        }
        if(switchCommandNodes.size() > 1)
        {
            throw new ESIMPatchScriptException("<init><switch-command> node must be unique !");
        }

        ESIMPatchScriptInit scriptInit = new ESIMPatchScriptInit();
        List<IESIMPatchScriptCommand> scriptCommandList;
        // With no <command> nodes, setCommandList is never called, so the init command list is
        // left unset rather than set to an empty list.
        if(commandNodes.size() >= 1)
        {
            scriptCommandList = new ArrayList<>();
            // loop on all <command> nodes of <init>
            for (Node commandNode : commandNodes)
            {
                _logPatcher.writeInfo("Parsing commandNode ...");
                String scriptCommandDescription = getNodeAttribute(commandNode, "description");
                if (scriptCommandDescription != null) {
                    _logPatcher.writeDebug("<init><command> description=" + scriptCommandDescription);
                } else {
                    _logPatcher.writeDebug("<init><command> description attribute not defined");
                }

                List<Node> subCommandNodes = getNodesElementOnNodeList(commandNode.getChildNodes());
                if (subCommandNodes == null || subCommandNodes.size() < 1) {
                    throw new ESIMPatchScriptException("<init><command> node does not contains node elements !");
                }

                // command declaration => create the new object command depending on command type
                Node                  commandNodeElement;
                IESIMPatchScriptCommand scriptCommand;
                // Only the first element child of <command> decides the command type. Further
                // element children are ignored.
                commandNodeElement = subCommandNodes.get(0);
                switch (commandNodeElement.getNodeName()) {
                    case "open":
                        _logPatcher.writeDebug("<init><command><open> ...");
                        scriptCommand = extractScriptCommandOpen(commandNodeElement);
                        break;
                    case "close":
                        _logPatcher.writeDebug("<init><command><close> ...");
                        scriptCommand = extractScriptCommandClose(commandNodeElement);
                        break;
                    case "delay":
                        _logPatcher.writeDebug("<init><command><delay> ...");
                        scriptCommand = extractScriptCommandDelay(commandNodeElement);
                        break;
                    case "transmit-apdu":
                        _logPatcher.writeDebug("<init><command><transmit-apdu> ...");
                        scriptCommand = extractScriptCommandTransmitApdu(commandNodeElement);
                        break;
                    default:
                        throw new ESIMPatchScriptException("<init><command><" + commandNodeElement.getNodeName() + "> not supported !");
                }

                // command description => use it if present else use the node name
                if (scriptCommandDescription == null) scriptCommandDescription = commandNodeElement.getNodeName();
                // When the description attribute is absent, the element name is used instead, for
                // example "delay".
                scriptCommand.setDescription(scriptCommandDescription);

                // add the new command to the current list
                scriptCommandList.add(scriptCommand);

            }
            scriptInit.setCommandList(scriptCommandList);
        }

        // add switch-command to init
        Node switchCommandNode = switchCommandNodes.get(0);
        // The switch-command is parsed after all <init> commands, so an error in a command is
        // reported before any switch-command error.
        updateInitSwitchCommand(scriptInit, switchCommandNode);

		// The init part is attached only once its switch command has been parsed successfully.
		eSIMPatchScript.setPatchScriptInit(scriptInit);
	}

    /**
     *
     * @param scriptInit        pointer on script object model
     * @param switchCommandNode pointer on switch-command node
     * @throws ESIMPatchScriptException raised in case of any run time error
     */
    private void updateInitSwitchCommand(ESIMPatchScriptInit scriptInit,
                                         Node                switchCommandNode) throws ESIMPatchScriptException
    {
        // The description is read from <switch-command> itself, not from the inner switch-open or
        // switch-transmit-apdu element.
        String nodeDescription = getNodeAttribute(switchCommandNode, "description");
        if (nodeDescription != null)
        {
            _logPatcher.writeDebug("<init><switch-command> description=" + nodeDescription);
        }
        else
        {
            _logPatcher.writeDebug("<init><switch-command> description attribute not defined");
        }

        // retrieve all node element in <switch-command> node
        List<Node> commandDetailNodes = getNodesElementOnNodeList(switchCommandNode.getChildNodes());
        // Unlike <command>, a <switch-command> must hold exactly one element child, and extra
        // elements are rejected.
        if (commandDetailNodes.size() < 1)
        {
            throw new ESIMPatchScriptException("<init><switch-command> node does not contains node elements !");
        }
        if (commandDetailNodes.size() > 1)
        {
            throw new ESIMPatchScriptException("<init><switch-command> node element must be unique !");
        }
        Node switchCommandDetailNode = commandDetailNodes.get(0);
        IESIMPatchScriptSwitchCommand initSwitchCommand;
        switch (switchCommandDetailNode.getNodeName())
        {
            case "switch-open":
                _logPatcher.writeDebug("<init><switch-command><switch-open> ...");
                initSwitchCommand = extractSwitchOpenCommand(switchCommandDetailNode);
                break;
            case "switch-transmit-apdu":
                _logPatcher.writeDebug("<init><switch-command><switch-transmit-apdu> ...");
                initSwitchCommand = extractSwitchTransmitApduCommand(switchCommandDetailNode);
                break;
            default:
                throw new ESIMPatchScriptException("<init><switch-command><" + switchCommandDetailNode.getNodeName() + "> not supported !");
        }

        // command description => use it if present else use the node name
        if (nodeDescription == null) nodeDescription = switchCommandDetailNode.getNodeName();
        _logPatcher.writeDebug("command description =>" + nodeDescription);
        // Without a description attribute, the inner element name, for example "switch-open",
        // becomes the description.
        initSwitchCommand.setDescription(nodeDescription);

        scriptInit.setSwitchCommand(initSwitchCommand);
    }

    /**
	 *
	 * @param switchCommandDetailNode pointer on switch-open command node
	 * @return a fully loaded switch-open command object
	 * @throws ESIMXMLPatchScriptInvalidFileException raised in case of format error
	 */
	private IESIMPatchScriptSwitchCommand extractSwitchOpenCommand(Node switchCommandDetailNode) throws
                                                                                                 ESIMXMLPatchScriptInvalidFileException
	{
        _logPatcher.writeInfo("ESIMPatcherLoader::extractSwitchOpenCommand()");
		// The result is null only when a null node is passed. The caller always passes an element
		// taken from a non-empty list.
		ESIMPatchScriptSwitchCommandOpen initCommand = null;

		if (switchCommandDetailNode != null)
		{
			initCommand = new ESIMPatchScriptSwitchCommandOpen();
            List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList = new ArrayList<>();
			List<Node> aidNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "aid");
			if (aidNodeList.size() < 1)
			{
				throw new ESIMXMLPatchScriptInvalidFileException("<switch-open> node does not contains <aid> elements !");
			}
			String aid = aidNodeList.get(0).getTextContent();
			_logPatcher.writeDebug("aid=" + aid);
			initCommand.setAID(aid);
            ESIMPatchScriptSwitchCommandResponse openCommandResponse;

            _logPatcher.writeDebug("extracting list of expected response ...");
            // No minimum is enforced here, so a switch-open without <response> children yields a
            // command with an empty response list.
            List<Node> responseNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
            String  onMatchSequence;
            String  responseExpected;
            for(Node responseNode : responseNodeList)
            {
                // Each response needs a non-empty onMatch attribute. It is checked before the
                // response text, so a response missing both reports the onMatch error.
                onMatchSequence  = getNodeAttribute(responseNode, "onMatch");
                responseExpected = responseNode.getTextContent();
                if(onMatchSequence == null)
                {
                    throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch Open Command !");
                }
                else if(onMatchSequence.isEmpty())
                {
                    throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch Open Command !");
                }
                // Whitespace-only text is not empty and is accepted unchanged.
                if(responseExpected == null || responseExpected.isEmpty())
                {
                    throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch Open Command !");
                }
                _logPatcher.writeDebug("onMatchSequence="+onMatchSequence);
                _logPatcher.writeDebug("responseExpected="+responseExpected);

                // create the new open command response and add it to the list
                _logPatcher.writeDebug("Adding expected response ...");
                openCommandResponse = new ESIMPatchScriptSwitchCommandResponse();
                openCommandResponse.setOnMatchSequence(onMatchSequence);
                openCommandResponse.setResponseExpected(responseExpected);
                // Responses are kept in document order.
                openCommandResponseList.add(openCommandResponse);
            }
            _logPatcher.writeDebug("Adding '" + openCommandResponseList.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
            initCommand.setResponseList(openCommandResponseList);
		}
		return initCommand;
	}

    /**
     *
     * @param switchCommandDetailNode pointer on switch-transmit-apdu command node
     * @return a fully loaded switch-transmit-apdu command object
     * @throws ESIMPatchScriptException raised in case of format error
     */
	private IESIMPatchScriptSwitchCommand extractSwitchTransmitApduCommand(Node switchCommandDetailNode) throws
                                                                                                          ESIMPatchScriptException
	{
        _logPatcher.writeInfo("ESIMPatcherLoader::extractSwitchTransmitApduCommand()");
        ESIMPatchScriptSwitchCommandTransmitApdu initCommand = null;
		if (switchCommandDetailNode != null)
		{
            initCommand = new ESIMPatchScriptSwitchCommandTransmitApdu();
            List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList = new ArrayList<>();
            ESIMPatchScriptSwitchCommandResponse openCommandResponse;
			// extract command to send
			// if more than one command found ==> syntax error !
            List<Node> sendNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "send");
			// Exactly one <send> child is required, and its text is stored untrimmed.
			if (sendNodeList == null || sendNodeList.size() == 0)
			{
				throw new ESIMPatchScriptException("<init><switch-transmit-apdu> node must contains one <send> element !");
			}
			if (sendNodeList.size() > 1)
			{
				throw new ESIMPatchScriptException("<init><switch-transmit-apdu> node must contains only one <send> element !");
			}
            initCommand.setApduCommand(sendNodeList.get(0).getTextContent());

			// extract response to expect
            List<Node> responseNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
			// At least one <response> child is required here, which switch-open does not enforce.
			if (responseNodeList == null || responseNodeList.size() == 0)
			{
				throw new ESIMPatchScriptException("<init><switch-transmit-apdu> node must contains one or more <response> element !");
			}
            String  onMatchSequence;
            String  responseExpected;
            for(Node responseNode : responseNodeList)
            {
                // The same onMatch and response-text rules as switch-open apply, checked in the
                // same order.
                onMatchSequence  = getNodeAttribute(responseNode, "onMatch");
                responseExpected = responseNode.getTextContent();
                if(onMatchSequence == null)
                {
                    throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch TransmitApdu Command !");
                }
                else if(onMatchSequence.isEmpty())
                {
                    throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch TransmitApdu Command !");
                }
                if(responseExpected == null || responseExpected.isEmpty())
                {
                    throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch TransmitApdu Command !");
                }
                _logPatcher.writeDebug("onMatchSequence="+onMatchSequence);
                _logPatcher.writeDebug("responseExpected="+responseExpected);

                // create the new open command response and add it to the list
                _logPatcher.writeDebug("Adding expected response ...");
                openCommandResponse = new ESIMPatchScriptSwitchCommandResponse();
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
	 * This method update all informations from <sequence> node
	 *
	 * @param  eSIMPatchScript object model of xml esim-patch file
	 * @param  sequenceNodes   pointer on <sequence> node list to extract
	 * @throws ESIMPatchScriptException raised in case of format error
	 */
	private void updateSequencePart(ESIMPatchScript eSIMPatchScript,
			                        List<Node>      sequenceNodes) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::updateSequencePart()");
		if(eSIMPatchScript == null)
		{
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}
        List<ESIMPatchScriptSequence> scriptSequencesList = new ArrayList<>();
        List<IESIMPatchScriptCommand> scriptCommandList;
        ESIMPatchScriptSequence scriptSequence;
        Node                    commandNodeElement;
        // Names are compared by exact string equality, so "Main" and "main" count as different
        // sequences.
        Set<String> sequenceNameList = new HashSet<>();
        for(Node sequenceNode : sequenceNodes)
        {
            scriptSequence = new ESIMPatchScriptSequence();
            _logPatcher.writeInfo("Parsing sequenceNode ...");
            String sequenceName = getNodeAttribute(sequenceNode, "name");
            // A missing name attribute is rejected. A second sequence with a name already seen
            // raises the duplicate-name exception before anything else about it is read.
            if(sequenceName == null)
            {
                throw new ESIMPatchScriptException("<sequence> node element must contains 'name' attribute !");
            }
            else if(sequenceNameList.contains(sequenceName))
            {
                throw new ESIMXMLPatchScriptDuplicateSequenceNameException("<sequence> element already exist with same 'name' attribute !");
            }
            else
            {
                _logPatcher.writeInfo("sequence with name='" + sequenceName + "' not yet exist => manage it ...");
                sequenceNameList.add(sequenceName);
                scriptSequence.setSequenceName(sequenceName);
            }

            // specify <sequence> transition if specified (optional)
            String onSuccessSequenceName = getNodeAttribute(sequenceNode, "onSuccess");
            String onErrorSequenceName   = getNodeAttribute(sequenceNode, "onError");
            // An empty onSuccess or onError attribute is treated as absent. Target names are
            // stored without checking that a sequence with that name exists.
            if(onSuccessSequenceName != null && !onSuccessSequenceName.isEmpty())
            {
                scriptSequence.setOnSuccessSequenceName(onSuccessSequenceName);
            }
            if(onErrorSequenceName != null && !onErrorSequenceName.isEmpty())
            {
                scriptSequence.setOnErrorSequenceName(onErrorSequenceName);
            }

            // A new list is made for each sequence so that sequences never share command lists.
            scriptCommandList = new ArrayList<>();
            // A sequence with no <command> children is accepted and gets an empty command list.
            List<Node> commandNodeList = getNodesOnNodeList(sequenceNode.getChildNodes(), "command");
            // loop on all <command> nodes of <sequence>
            for(Node commandNode : commandNodeList)
            {
                _logPatcher.writeInfo("Parsing commandNode ...");
                String scriptCommandDescription = getNodeAttribute(commandNode, "description");
                if(scriptCommandDescription != null)
                {
                    _logPatcher.writeDebug("<sequence><command> description="+scriptCommandDescription);
                }
                else
                {
                    _logPatcher.writeDebug("<sequence><command> description attribute not defined");
                }

                List<Node> subCommandNodes = getNodesElementOnNodeList(commandNode.getChildNodes());
                if(subCommandNodes.size() < 1)
                {
                    throw new ESIMPatchScriptException("<sequence><command> node does not contains node elements !");
                }

                // command declaration => create the new object command depending on command type
                IESIMPatchScriptCommand scriptCommand;
                // As in <init>, only the first element child selects the command type.
                commandNodeElement = subCommandNodes.get(0);
                switch(commandNodeElement.getNodeName())
                {
                    case "open" :
                        _logPatcher.writeDebug("<sequence><command><open> ...");
                        scriptCommand = extractScriptCommandOpen(commandNodeElement);
                        break;
                    case "close" :
                        _logPatcher.writeDebug("<sequence><command><close> ...");
                        scriptCommand = extractScriptCommandClose(commandNodeElement);
                        break;
                    case "delay" :
                        _logPatcher.writeDebug("<sequence><command><delay> ...");
                        scriptCommand = extractScriptCommandDelay(commandNodeElement);
                        break;
                    case "transmit-apdu" :
                        _logPatcher.writeDebug("<sequence><command><transmit-apdu> ...");
                        scriptCommand = extractScriptCommandTransmitApdu(commandNodeElement);
                        break;
                    default :
                        throw new ESIMPatchScriptException("<sequence><command><" + commandNodeElement.getNodeName() + "> not supported !");
                }

                // command description => use it if present else use the node name
                if(scriptCommandDescription == null) scriptCommandDescription = commandNodeElement.getNodeName();
                // Without a description attribute, the element name becomes the description.
                scriptCommand.setDescription(scriptCommandDescription);

                // add the new command to the current list
                scriptCommandList.add(scriptCommand);
            }
            _logPatcher.writeDebug("Adding '"+scriptCommandList.size()+"' command(s) to scriptSequence ...");
            scriptSequence.setSequenceCommandList(scriptCommandList);
            // add the new created command sequence to the complete sequence list
            scriptSequencesList.add(scriptSequence);
        }
        _logPatcher.writeInfo("Adding '"+scriptSequencesList.size()+"' ESIMPatchScriptSequence to sequenceList ...");
        eSIMPatchScript.setPatchScriptSequenceList(scriptSequencesList);
	}

    /**
     *
     * @param commandDetailNode pointer on delay command node
     * @return a fully loaded delay command object  (+ description)
     * @throws ESIMPatchScriptException raised in case of format error
     */
    private IESIMPatchScriptCommand extractScriptCommandDelay(Node commandDetailNode) throws ESIMPatchScriptException
	{
        _logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandDelay()");
		ESIMPatchScriptCommandDelay scriptCommand = new ESIMPatchScriptCommandDelay();

		// extract elapsing time to wait
		List<Node> durationNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "duration");
		// Exactly one <duration> child is required.
		if (durationNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<delay> node does not contains <duration> elements !");
		}
		if (durationNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<delay> node contains too many <duration> elements !");
		}
		String duration = durationNodeList.get(0).getTextContent();
		_logPatcher.writeDebug("duration=" + duration);
		// The duration text goes to Integer.parseInt as-is, so "1000 " or "1.5" throws
		// NumberFormatException. A negative value such as "-5" passes and is stored unchanged.
		scriptCommand.setDuration(Integer.parseInt(duration));
		return scriptCommand;
	}

    /**
     *
     * @param commandDetailNode pointer on open command node
     * @return a fully loaded open command object (+ description)
     * @throws ESIMPatchScriptException raised in case of format error
     */
    private IESIMPatchScriptCommand extractScriptCommandOpen(Node commandDetailNode) throws ESIMPatchScriptException
	{
        _logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandOpen()");
		ESIMPatchScriptCommandOpen scriptCommand = new ESIMPatchScriptCommandOpen();

		// extract aid to open
		List<Node> aidNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "aid");
		// Exactly one <aid> and exactly one <receive> child are required. Both texts are stored
		// untrimmed.
		if (aidNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<open> node does not contains <aid> elements !");
		}
		if (aidNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<open> node contains too many <aid> elements !");
		}
		String aid = aidNodeList.get(0).getTextContent();
		_logPatcher.writeDebug("aid=" + aid);
		scriptCommand.setAID(aid);

		// extract response expected
		List<Node> receiveNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		if (receiveNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<open> node does not contains <receive> elements !");
		}
		if (receiveNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<open> node contains too many <receive> elements !");
		}
		String receive = receiveNodeList.get(0).getTextContent();
		_logPatcher.writeDebug("receive=" + receive);
		scriptCommand.setExpectedResponse(receive);
		return scriptCommand;
	}

    /**
     *
     * @param commandDetailNode pointer on close command node
     * @return a close command object
     */
    private IESIMPatchScriptCommand extractScriptCommandClose(Node commandDetailNode)
	{
        _logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandClose()");
		// Any content of the <close> node is ignored.
		return new ESIMPatchScriptCommandClose();
	}

	/**
	 *
	 * @param commandDetailNode pointer on transmit-apdu command node
	 * @return a fully loaded transmit-apdu command object (+ description)
	 * @throws ESIMPatchScriptException raised in case of format error
	 */
	private IESIMPatchScriptCommand extractScriptCommandTransmitApdu(Node commandDetailNode) throws ESIMPatchScriptException
	{
        _logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandTransmitApdu()");
		ESIMPatchScriptCommandTransmitApdu scriptCommand = new ESIMPatchScriptCommandTransmitApdu();

		// extract command to send
		// if more than one command found ==> syntax error !
		List<Node> sendNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "send");
		// Exactly one <send> and exactly one <receive> child are required, checked in that order.
		if(sendNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node does not contains <send> elements !");
		}
		if(sendNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node contains too many <send> elements !");
		}
		String send = sendNodeList.get(0).getTextContent();
		_logPatcher.writeDebug("send=" + send);
		scriptCommand.setApduCommand(send);


		// extract response expected
		List<Node> receiveNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		if (receiveNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node does not contains <receive> elements !");
		}
		if(receiveNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node contains too many <receive> elements !");
		}
		String receive = receiveNodeList.get(0).getTextContent();
		_logPatcher.writeDebug("receive=" + receive);
		scriptCommand.setExpectedApduResponse(receive);

        // check loop counter attribute to define how many times the same request is played (default 1)
        String loopAttribute = getNodeAttribute(commandDetailNode, "loop", "1");
        // No range check is made on the loop counter: "0" or "-3" is stored as given, and
        // non-numeric text throws NumberFormatException.
        scriptCommand.setLoopCounter(Integer.parseInt(loopAttribute));

        // check whether this apdu command will have impact on final verdict of script sequence ...
        // get attribute verdict => default yes
        String verdictAttribute = getNodeAttribute(commandDetailNode, "verdict", "yes");
        // The verdict stays applied unless the attribute explicitly disables it.
        boolean applyVerdict = true;
        // Only "no" or "false", in any letter case, turn the verdict off. Any other value, such as
        // "NO" giving false but "0" or "off" giving true, keeps the verdict applied.
        if(verdictAttribute != null && (verdictAttribute.compareToIgnoreCase("no") == 0 || verdictAttribute.compareToIgnoreCase("false") == 0))
        {
            applyVerdict = false;
        }
        _logPatcher.writeDebug("Apply verdict : " + (applyVerdict ? "yes" : "no"));
        scriptCommand.setApplyVerdict(applyVerdict);

		return scriptCommand;
	}
}
