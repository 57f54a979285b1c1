/*
 * Builds a PatchDocument from an XML patch script that has already been parsed into a DOM
 * Document. parse records the logger and counts the root's description, context, init and sequence
 * children, rejecting missing or invalid ones. It then hands the chosen nodes to the update
 * methods in a fixed order. Context goes first because the init and sequence steps read the
 * protocol it stores. Each command element is turned into a command object by a per-tag extract
 * method. Structural problems are reported by throwing, and the document is returned only after
 * every part has been filled.
 */
package app.esim.script;

import app.esim.script.validation.PatchValidationException;
import app.transport.PatchLogger;
import app.esim.script.ScriptParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Walks the DOM with the inherited getChilds and getAttributeString helpers and fills public
 * fields of the script model objects directly.
 */
public class ScriptParser extends PatchParser
{
    /**
     * Shared by every method below and replaced on each parse call. The public extract methods log
     * on entry, so on a fresh instance they need parse to have run first or they fail with a
     * NullPointerException. isValidApdu only logs when it rejects a value.
     */
    public PatchLogger logger = null;

    /**
     * The DOM is read-only here. The result is a new PatchDocument whose context, init and
     * sequences fields are set by the three update methods.
     */
    public PatchDocument parse(PatchLogger xlogger, Document document) throws ScriptParseException
    {
        this.logger = xlogger;

            // Parse the XML patch
            this.logger.writeLog (4, "Parsing XML patch ...");

            // Retrieve RootElement
            Element rootElement = document.getDocumentElement();

            // getNodeName on the root is only logged; the root's own tag name is not checked.
            this.logger.writeLog(4, "XML root element:" + rootElement.getNodeName());

            // Get Node List
            NodeList nodeList = rootElement.getChildNodes();

            // Search node
            List<Node> descriptionNodeList = getChilds(nodeList, "description");
            // getChilds is called with a tag name here, so each list holds only the root's
            // children with that name, in document order.
            List<Node> contextNodeList = getChilds(nodeList, "context");
            List<Node> initNodeList = getChilds(nodeList, "init");
            List<Node> sequenceNodeList = getChilds(nodeList, "sequence");

            // These counts are logged before validation, so the log shows why a later check
            // failed.
            this.logger.writeLog(3, "count <description> node = " + descriptionNodeList.size());
            this.logger.writeLog(3, "count <context> node = " + contextNodeList.size());
            this.logger.writeLog(3, "count <init> node = " + initNodeList.size());
            this.logger.writeLog(3, "count <sequence> node = " + sequenceNodeList.size());

            // Check nodes
            if (descriptionNodeList.size() < 1)
                throw new ScriptParseException("<description> node not defined !");
            // Context is the only part that must be unique. init and sequence lookups read its
            // single protocol value.
            if (contextNodeList.size() < 1)
                throw new ScriptParseException("<context> node not defined !");
            // A second <context> is rejected rather than ignored, unlike <description> and <init>,
            // where only index 0 is used below.
            if (contextNodeList.size() > 1)
                throw new ScriptParseException("<context> node must be unique !");
            // Several <init> elements pass this check, but only the first one is parsed.
            if (initNodeList.size() < 1)
                throw new ScriptParseException("<init> node not defined !");
            if (sequenceNodeList.size() < 1)
                throw new ScriptParseException("no <sequence> node defined !");


            // Initialize PatchDocument object
            this.logger.writeLog(3, "Creating eSIMPatchScript object ...");
            // The document is filled in place by the update methods that follow. An exception from
            // any of them abandons it, so callers never receive a partly filled result.
            PatchDocument patchscript = new PatchDocument();

            // Update description part
            Node descriptionNode = descriptionNodeList.get(0);
            // The description node is validated only. Its text is not stored on patchscript.
            updateDescriptionPart(descriptionNode);

            // Update context part
            Node contextNode = contextNodeList.get(0);
            // This must run before updateInitPart and updateSequencePart, which both dereference
            // patchscript.context.protocol. Without it, their switch-transmit and transmit cases
            // would hit a null context.
            updateContextPart(contextNode,patchscript);

            // Update init part
            Node initNode = initNodeList.get(0);
            // Only the first <init> is passed. Sequences are passed as a whole list because each
            // one becomes its own ScriptSequence.
            updateInitPart(initNode,patchscript);

            // Update sequence part
            updateSequencePart(sequenceNodeList,patchscript);

            // At this point context, init and sequences have all been assigned.
            return patchscript;
    }

    /**
     * Rejects a node that is not an element named "description". It reads the text but keeps
     * nothing from it.
     */
    private void updateDescriptionPart (Node descriptionNode) throws ScriptParseException
    {
        // Every XML elements are NODE, but only 1 should be an ELEMENT
        this.logger.writeLog(4, "ESIMPatcherLoader::updateDescriptionPart()");
        // The node came from a by-name getChilds lookup. Checking the type and name again guards
        // callers that pass another node.
        if ((descriptionNode.getNodeType() != Node.ELEMENT_NODE)
                || (!descriptionNode.getNodeName().equals("description")))
                    throw new ScriptParseException("Incorrect descriptionNode !");
        String description = descriptionNode.getTextContent();
    }

    /**
     * patchscript.context is assigned only after every check passes, so a failing context leaves
     * the document's context unset.
     */
    private void updateContextPart (Node contextNode, PatchDocument patchscript) throws ScriptParseException
    {
        // Every XML elements are NODE, but only 1 should be an ELEMENT
        this.logger.writeLog(4, "ESIMPatcherLoader::updateContextPart()");
        if ((contextNode.getNodeType() != Node.ELEMENT_NODE)
                || (!contextNode.getNodeName().equals("context")))
                    throw new ScriptParseException("Incorrect contextNode !");
        // Initialize object
        PatchOptions context = new PatchOptions();

        // Protocol
        List<Node> protocolNodeList = getChilds(contextNode.getChildNodes(), "protocol");
        // Exactly one <protocol> child is required. Zero and two or more are reported with
        // different messages.
        if (protocolNodeList.size() == 0)
            throw new ScriptParseException("<protocol> node not defined !");
        if (protocolNodeList.size() != 1)
            throw new ScriptParseException("<protocol> node must be unique !");
        // Every XML elements are NODE, but only 1 should be an ELEMENT
        Node protocolNode = protocolNodeList.get(0);
        if ((protocolNode.getNodeType() != Node.ELEMENT_NODE)
                || (!protocolNode.getNodeName().equals("protocol")))
            throw new ScriptParseException("Incorrect protocolNode !");
        // The text is trimmed before a case-sensitive comparison. For example, " apdu \n" is
        // accepted, while "APDU" or "t=0" throw with the trimmed value in the message.
        String protocol = protocolNode.getTextContent().trim ();
        if (!protocol.contentEquals("apdu"))
            throw new ScriptParseException("'" + protocol + "' protocol not supported !");
        else
            context.protocol = ScriptProtocol.APDU;

        // MaxExecutionSequence (optional)
        List<Node> maxExecutionNodeList = getChilds(contextNode.getChildNodes(), "maxExecutionSequence");
        // This block is optional. It runs only when exactly one <maxExecutionSequence> child
        // exists; with none, or with two or more, the PatchOptions default is kept.
        if (maxExecutionNodeList.size() == 1)
        {
            // Every XML elements are NODE, but only 1 should be an ELEMENT
            Node maxExecutionNode = maxExecutionNodeList.get(0);
            if ((maxExecutionNode.getNodeType() != Node.ELEMENT_NODE)
                    || (!maxExecutionNode.getNodeName().equals("maxExecutionSequence")))
                throw new ScriptParseException("Incorrect maxExecutionSequenceNode !");
            // Trimmed text such as " 5 " parses to 5. Non-numeric or empty text makes
            // Integer.parseInt throw NumberFormatException, which is unchecked and not a
            // ScriptParseException.
            context.maxExecutionSequence = Integer.parseInt(maxExecutionNode.getTextContent().trim());
        }

        // Fill object
        patchscript.context = context;
    }

    /**
     * Builds the single PatchBlock for <init>. It holds zero or more plain commands followed by
     * exactly one switch command, which must be the last recognised element.
     */
    private void updateInitPart (Node initNode, PatchDocument patchscript) throws ScriptParseException
    {
        // Every XML elements are NODE, but only 1 should be an ELEMENT
        this.logger.writeLog(4, "ESIMPatcherLoader::updateInitPart()");

        if ((initNode.getNodeType() != Node.ELEMENT_NODE)
                || (!initNode.getNodeName().equals("init")))
                    throw new ScriptParseException("Incorrect initNode !");

        // Initialize PatchBlock
        PatchBlock patchblock = new PatchBlock();

        // Initialize ScriptCommandList
        List<ScriptCommand> commandList = new ArrayList<>();

        // Retrieve command nodes
        List<Node> commandNodeList = getChilds(initNode.getChildNodes());

        // Loop on commands
        this.logger.writeLog(4, "Parsing commandNode ...");
        // getChilds without a name returns all children considered here. Each one must be an open,
        // close, transmit, delay, switch-transmit or switch-open element, or parsing stops.
        for (Node commandNode : commandNodeList)
        {
            // Element names are logged before dispatch, so an unsupported tag shows up in the log
            // before the exception.
            this.logger.writeLog(4, "commandNode => " + commandNode.getNodeName());

            // Check commandNode
            ScriptCommand command;
            // Declared once outside the switch, so the two switch cases can share it without
            // redeclaring it.
            SwitchCommand switchCommand;
            // A Java string switch compares names exactly and is case-sensitive, so "Open" falls
            // to the default branch and throws.
            switch (commandNode.getNodeName())
            {
                case "open":
                case "close":
                case "transmit":
                case "delay":
                    // Once a switch command is stored, any later plain command throws. For
                    // example, <open/><switch-open/><close/> fails on <close>. This ordering rule
                    // keeps the switch as the block's final step.
                    if (patchblock.switchCommand != null) // Switch already found
                        throw new ScriptParseException("Using a command after a switch command is forbidden !");
                    command = extractScriptCommand(commandNode,patchscript);

                    // Add it to the command list
                    commandList.add(command);
                    break;
                // Both switch variants share the one patchblock.switchCommand slot, so a
                // switch-transmit and a switch-open in the same <init> also conflict.
                case "switch-transmit":
                    this.logger.writeLog(4, "Managing <switch-transmit> ...");
                    //--- Switch command ---//
                    if (patchblock.switchCommand != null) // Already defined
                        throw new ScriptParseException("Only one Switch command must be present on the script !");
                    // Verify that <switch-transmit> is allowed
                    ScriptProtocol procol = patchscript.context.protocol;
                    // This reads the protocol stored by updateContextPart, which is why the
                    // context is parsed before init.
                    if (procol != ScriptProtocol.APDU)
                        throw new ScriptLoadException("<init><switch-transmit> not supported for '" + procol + "' protocol !");
                    // The returned SwitchCommand carries its send APDU and its list of expected
                    // responses with target sequence names.
                    switchCommand = extractSwitchTransmitApduCommand(commandNode);

                    // Fill patchblock object (with Switch Command)
                    patchblock.switchCommand = switchCommand;
                    break;

                // Unlike switch-transmit, there is no protocol check here; the switch is built
                // from an <aid> and response list.
                case "switch-open":

                    //--- Switch command ---//
                    this.logger.writeLog(4, "Managing <switch-open> ...");
                    if (patchblock.switchCommand != null) // Already defined
                        throw new ScriptParseException("Only one Switch command must be present on the script !");

                    // The same single-switch rule applies; the extraction throws if its <aid> is
                    // missing or a response is malformed.
                    switchCommand = extractSwitchOpenCommand(commandNode);

                    // Fill patchblock object (with Switch Command)
                    patchblock.switchCommand = switchCommand;

                    break;
                // Any other element name, including a misspelling, ends parsing with the offending
                // tag in the message.
                default:
                    throw new ScriptParseException("<init><" + commandNode.getNodeName() + "> not supported !");
            }
        }
        // Check if switch command is present
        if (patchblock.switchCommand == null)
            throw new ScriptParseException("No Switch command present on the script !");

        // Fill object
        if (commandList.size() > 0) patchblock.commands = commandList;
        // When <init> holds only the switch, commands is not assigned and keeps PatchBlock's own
        // initial value.
        patchscript.init = patchblock;
    }

    /**
     * Turns every <sequence> element into a ScriptSequence. Names must be present and unique, and
     * each sequence must have at least one command.
     */
    private void updateSequencePart (List<Node> sequenceNodeList, PatchDocument patchscript) throws ScriptParseException
    {
        this.logger.writeLog(4, "ESIMPatcherLoader::updateSequencePart()");

        // Initialize ScriptSequenceList
        List<ScriptSequence> sequenceList = new ArrayList<>();
        // This raw Set tracks names seen so far. Comparison is by String equality, so "Main" and
        // "main" count as different names.
        Set sequenceNameSet = new HashSet();

        // Loop on sequences
        for (Node sequenceNode : sequenceNodeList)
        {
            // Initialize ScriptSequence object
            ScriptSequence patchscriptsequence = new ScriptSequence();

            this.logger.writeLog(4, "Parsing sequenceNode ...");

            // Name
            String name = getAttributeString(sequenceNode, "name");
            if (name == null)
                throw new ScriptParseException("<sequence> node element must contains 'name' attribute !");
            // Duplicates raise DuplicateSequenceException instead of ScriptParseException. For
            // example, two sequences named "patch" fail on the second one.
            if (sequenceNameSet.contains(name))
                throw new DuplicateSequenceException("<sequence> element already exist with same 'name' attribute !");
            this.logger.writeLog(4, "sequence with name='" + name + "' not yet exist => manage it ...");
            // A name is recorded only after it passes the checks. Names from earlier sequences
            // stay in the set for the rest of the loop.
            sequenceNameSet.add(name);

            // Fill ScriptSequence object
            patchscriptsequence.name = name;

            // onSuccess
            String onSuccess = getAttributeString(sequenceNode, "onSuccess");

            // onError
            String onError = getAttributeString(sequenceNode, "onError");

            // Fill ScriptSequence object
            if ((onSuccess != null) && (!onSuccess.isEmpty())) patchscriptsequence.onSuccess = onSuccess;
            // onSuccess and onError are optional. A missing or empty attribute leaves the
            // corresponding ScriptSequence field untouched. Their values are not checked against
            // sequence names here.
            if ((onError != null) && (!onError.isEmpty())) patchscriptsequence.onError = onError;

            //--------------------------------//
            // Commands
            //--------------------------------//
            // Initialize ScriptCommandList
            List<ScriptCommand> commandList = new ArrayList<> ();

            // Retrieve command nodes
            List<Node> commandNodeList = getChilds(sequenceNode.getChildNodes());

            // loop on commands
            this.logger.writeLog(4, "Parsing commandNode ...");
            // Each child goes through extractScriptCommand, so a <switch-*> element inside a
            // sequence is rejected as unsupported there.
            for (Node commandNode : commandNodeList)
            {
                this.logger.writeLog(4, "commandNode => " + commandNode.getNodeName());

                // Extract command
                ScriptCommand command = extractScriptCommand(commandNode,patchscript);

                // Add it to the command list
                commandList.add(command);
            }
            // Check
            if (commandList.size() == 0)
                throw new ScriptParseException("A script sequence must contains one or more valid command !");

            // Fill ScriptSequence object (with commands)
            patchscriptsequence.commands = commandList;

            // Add it to the sequenceList
            sequenceList.add(patchscriptsequence);
        }
        // Check
        if (sequenceList.size() == 0)
            throw new ScriptParseException("Script must contains one or more valid sequence !");

        // Fill object
        this.logger.writeLog(4, "Adding '" + sequenceList + "' ESIMPatchScriptSequence to sequenceList ...");
        // Sequences keep document order, as they were appended in the order getChilds returned
        // them.
        patchscript.sequences = sequenceList;
    }

    /**
     * Shared by init and sequence parsing. It maps the four plain command tags to their extract
     * methods and throws for any other name.
     */
    private ScriptCommand extractScriptCommand (Node commandNode, PatchDocument patchscript) throws ScriptParseException
    {
        ScriptCommand command;

        // Exact, case-sensitive string switch; the result is assigned in every non-throwing
        // branch.
        switch (commandNode.getNodeName())
        {
            case "open":
                command = extractScriptCommandOpen(commandNode);
                break;
            case "close":
                command = extractScriptCommandClose(commandNode);
                break;
            case "transmit":
                // Requires patchscript.context to be set already, since a null context here would
                // throw NullPointerException.
                ScriptProtocol procol = patchscript.context.protocol;
                if (procol != ScriptProtocol.APDU)
                    throw new ScriptLoadException("<init><sequence><transmit> not supported for '" + patchscript.context.protocol + "' protocol !");
                command = extractScriptCommandTransmitApdu(commandNode);
                break;
            case "delay":
                command = extractScriptCommandDelay(commandNode);
                break;
            default:
                throw new ScriptParseException("<sequence><" + commandNode.getNodeName() + "> not supported !");
        }
        return command;
    }

    /**
     * Builds an OpenCommand from an optional <description> and the mandatory <aid> and <receive>
     * children.
     */
    public final ScriptCommand extractScriptCommandOpen (Node openCommandNode) throws ScriptParseException
    {
        // Initialize object
        this.logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandOpen()");
        // The fields are filled one by one. An exception partway through discards this object,
        // because it is returned only at the end.
        OpenCommand command = new OpenCommand();

        // Description (optional)
        List<Node> descriptionNodeList = getChilds(openCommandNode.getChildNodes(), "description");
        // Stays null when there is no <description>, so the fallback below uses the tag name
        // "open".
        String description = null;
        if (descriptionNodeList.size() > 0)
        {
            if (descriptionNodeList.size() > 1)
                throw new ScriptParseException("<open><description> contains more than one element");
            description = descriptionNodeList.get(0).getTextContent().trim();
            this.logger.writeLog(3, "description=" + description);
        }
        // Fill object
        command.description = (description == null) || (description.isEmpty()) ? openCommandNode.getNodeName() : description;

        // AID (mandatory)
        List<Node> aidNodeList = getChilds(openCommandNode.getChildNodes(), "aid");
        if (aidNodeList.size() < 1) throw new ScriptParseException("<open> node does not contains <aid> elements !");
        if (aidNodeList.size() > 1) throw new ScriptParseException("<open> node contains too many <aid> elements !");
        // Only space characters are removed, so "A0 00 00 05" becomes "A0000005", while tabs and
        // newlines stay. The AID is not checked as hex here.
        String aid = aidNodeList.get(0).getTextContent().replace(" ", "");
        this.logger.writeLog(3, "aid=" + aid);

        // Fill OpenCommand object
        command.aid = aid;

        // Receive (mandatory)
        List<Node> receiveNodeList = getChilds(openCommandNode.getChildNodes(), "receive");
        if (receiveNodeList.size() < 1) throw new ScriptParseException("<open> node does not contains <receive> elements !");
        if (receiveNodeList.size() > 1) throw new ScriptParseException("<open> node contains too many <receive> elements !");
        // Receive is trimmed but otherwise taken as written, without a hex or length check.
        String receive = receiveNodeList.get(0).getTextContent().trim();
        this.logger.writeLog(3, "receive=" + receive);

        // Fill OpenCommand object
        command.receive = receive;

        return command;
    }

    /**
     * Builds a TransmitApduCommand. The <send> APDU is validated, <receive> must be non-empty, and
     * the loop and verdict attributes are read with defaults.
     */
    public final ScriptCommand extractScriptCommandTransmitApdu (Node transmitApduCommandNode) throws ScriptParseException
    {
        // Initialize object
        this.logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandTransmitApdu()");
        TransmitApduCommand command = new TransmitApduCommand();

        // Description (optional)
        List<Node> descriptionNodeList = getChilds(transmitApduCommandNode.getChildNodes(), "description");
        String description = null;
        if (descriptionNodeList.size() > 0)
        {
            if (descriptionNodeList.size() > 1)
                throw new ScriptParseException("<transmit><description> contains more than one element");
            // This description text is taken without trimming.
            description = descriptionNodeList.get(0).getTextContent();
            this.logger.writeLog(3, "description=" + description);
        }
        // Fill object
        command.description = (description == null) || (description.isEmpty()) ? transmitApduCommandNode.getNodeName() : description;

        // Send (mandatory)
        List<Node> sendNodeList = getChilds(transmitApduCommandNode.getChildNodes(), "send");
        if (sendNodeList.size() < 1) throw new ScriptParseException("<transmit> node does not contains <send> elements !");
        if (sendNodeList.size() > 1) throw new ScriptParseException("<transmit> node contains too many <send> elements !");
        // Spaces are removed before validation, so "00 A4 04 00" is checked as "00A40400" and
        // stored that way.
        String send = sendNodeList.get(0).getTextContent().replace(" ", "");
        this.logger.writeLog(3, "send=" + send);
        // isValidApdu logs its own reason on rejection, so this message only names the failing
        // element.
        if (!isValidApdu(send))
            throw new ScriptParseException("<transmit><send> is incorrect !");

        // Fill TransmitApduCommand object
        command.send = send;

        // Receive (mandatory)
        List<Node> receiveNodeList = getChilds(transmitApduCommandNode.getChildNodes(), "receive");
        if (receiveNodeList.size() < 1) throw new ScriptParseException("<transmit> node does not contains <receive> elements !");
        if (receiveNodeList.size() > 1) throw new ScriptParseException("<transmit> node contains too many <receive> elements !");
        // After spaces are removed, a receive made only of spaces becomes empty and is rejected
        // just below.
        String receive = receiveNodeList.get(0).getTextContent().replace(" ", ""); // "9000" is allowed
        this.logger.writeLog(3, "receive=" + receive);
        // This catches an empty <receive/> element or one made only of spaces.
        if (receive.length() == 0) throw new ScriptParseException("<transmit><receive> node is empty !");

        // Fill TransmitApduCommand object
        command.receive = receive;

        //--------------------------------//
        // attributes
        //--------------------------------//
        // Loop
        String loop = getAttributeString(transmitApduCommandNode, "loop", "1");
        // The default "1" applies when there is no loop attribute. A value like "3x" makes
        // Integer.parseInt throw NumberFormatException, and the number is not range-checked.
        command.loop = Integer.parseInt(loop);

        // Verdict (optional, default to 'yes')
        String verdict = getAttributeString(transmitApduCommandNode, "verdict", "yes");
        boolean applyResult = true;
        // Only "no" or "false" in any letter case turn the verdict off. "FALSE" gives
        // compareToIgnoreCase 0, so applyResult becomes false, while "0" or "off" leave it true.
        if (verdict != null)
            if ((verdict.compareToIgnoreCase("no") == 0)
                    || (verdict.compareToIgnoreCase("false") == 0))
                applyResult = false;

        this.logger.writeLog(3, "Apply verdict : " + (applyResult ? "yes" : "no"));
        // When no verdict attribute is given, the default "yes" makes this true.
        command.applyVerdict = applyResult;

        return command;
    }

    /**
     * A close command carries only a description, which falls back to the tag name "close".
     */
    public final ScriptCommand extractScriptCommandClose (Node closeCommandNode) throws ScriptParseException
    {
        this.logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandClose()");
        // Initialize CloseCommand object
        CloseCommand command = new CloseCommand();

        // Description (optional)
        List<Node> descriptionNodeList = getChilds(closeCommandNode.getChildNodes(), "description");
        String description = null;
        if (descriptionNodeList.size() > 0)
        {
            if (descriptionNodeList.size() > 1)
                throw new ScriptParseException("<close><description> contains more than one element");
            description = descriptionNodeList.get(0).getTextContent().trim();
            this.logger.writeLog(3, "description=" + description);
        }
        // Fill object
        command.description = (description == null) || (description.isEmpty()) ? closeCommandNode.getNodeName() : description;

        return command;
    }

    /**
     * Builds a DelayCommand from an optional description and exactly one <duration> child.
     */
    public final ScriptCommand extractScriptCommandDelay (Node delayCommandNode) throws ScriptParseException
    {
        this.logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandDelay()");
        // Initialize DelayCommand object
        DelayCommand command = new DelayCommand();

        // Description (optional)
        List<Node> descriptionNodeList = getChilds(delayCommandNode.getChildNodes(), "description");
        String description = null;
        if (descriptionNodeList.size() > 0)
        {
            if (descriptionNodeList.size() > 1)
                throw new ScriptParseException("<delay><description> contains more than one element");
            description = descriptionNodeList.get(0).getTextContent().trim();
            this.logger.writeLog(3, "description=" + description);
        }
        // Fill object
        command.description = (description == null) || (description.isEmpty()) ? delayCommandNode.getNodeName() : description;

        // Duration
        List<Node> durationNodeList = getChilds(delayCommandNode.getChildNodes(), "duration");
        if (durationNodeList.size() < 1) throw new ScriptParseException("<delay> node does not contains <duration> elements !");
        if (durationNodeList.size() > 1) throw new ScriptParseException("<delay> node contains too many <duration> elements !");
        String strduration = durationNodeList.get(0).getTextContent().trim();
        this.logger.writeLog(3, "duration=" + strduration);
        // The trimmed text " 500 " gives 500. Non-numeric text throws NumberFormatException, and
        // negative values pass unchecked.
        int duration = Integer.parseInt(strduration);

        // Fill DelayCommand object
        command.duration = duration;

        return command;
    }

    /**
     * Builds the switch-transmit command: one validated <send> APDU plus one or more <response>
     * elements, each naming the sequence to run when it matches.
     */
    private SwitchCommand extractSwitchTransmitApduCommand (Node switchCommandNode) throws ScriptParseException
    {
        this.logger.writeLog(4, "ESIMPatcherLoader::extractSwitchTransmitApduCommand()");
        // Initialize SwitchTransmitApduCommand object
        SwitchTransmitApduCommand command = new SwitchTransmitApduCommand();

        // expectedResponseList
        List<SwitchResponse> expectedResponseList = new ArrayList<> ();

        // Description (optional)
        List<Node> descriptionNodeList = getChilds(switchCommandNode.getChildNodes(), "description");
        String description = null;
        if (descriptionNodeList.size() > 0)
        {
            if (descriptionNodeList.size() > 1)
                throw new ScriptParseException("<init><switch-transmit><description> contains more than one element");
            description = descriptionNodeList.get(0).getTextContent().trim();
            this.logger.writeLog(3, "description=" + description);
        }
        // Fill object
        command.description = (description == null) || (description.isEmpty()) ? switchCommandNode.getNodeName() : description;

        // Send (mandatory)
        List<Node> sendNodeList = getChilds(switchCommandNode.getChildNodes(), "send");
        // Exactly one <send> is required; the two failures use distinct messages.
        if (sendNodeList.size() == 0) throw new ScriptParseException("<init><switch-transmit> node must contains one <send> element !");
        if (sendNodeList.size() > 1) throw new ScriptParseException("<init><switch-transmit> node must contains only one <send> element !");
        String send = sendNodeList.get(0).getTextContent().replace(" ", "");
        // As in transmit, validation runs on the space-stripped value, so "00A404" fails as too
        // short.
        if (!isValidApdu(send))
            throw new ScriptParseException("<init><switch-transmit><send> is incorrect !");
        this.logger.writeLog(3, "send=" + send);

        // Fill object
        command.send = send;

        // Retrieve response nodes
        List<Node> responseNodeList = getChilds(switchCommandNode.getChildNodes(), "response");
        // Check
        if (responseNodeList.size() == 0) throw new ScriptParseException("<init><switch-transmit> node must contains one or more <response> element !");

        // Responses keep document order in the list, as matching may depend on that order.
        for (Node responseNode : responseNodeList)
        {
            // onMatch
            String onMatch = getAttributeString(responseNode, "onMatch");
            // Fill
            String responseExpected = responseNode.getTextContent().trim();
            // Check
            if (onMatch == null)
                throw new PatchValidationException("onMatch attribute not found for a Switch TransmitApdu Command !");
            if (onMatch.isEmpty())
                throw new PatchValidationException("onMatch attribute is empty for a Switch TransmitApdu Command !");
            // Response text is trimmed but keeps inner spaces, so "90 00" stays "90 00". The
            // switch-open path removes spaces instead.
            if ((responseExpected == null) || (responseExpected.isEmpty()))
                throw new PatchValidationException("response value is null or empty for a Switch TransmitApdu Command !");

            this.logger.writeLog(3, "onMatchSequence=" + onMatch);
            this.logger.writeLog(3, "responseExpected=" + responseExpected);

            /*
             * Add expected response
             */
            this.logger.writeLog(3, "Adding expected response ...");
            // Each SwitchResponse pairs an expected response string with the sequence name from
            // its onMatch attribute.
            SwitchResponse switchResponse = new SwitchResponse();
            switchResponse.onMatch = onMatch;
            switchResponse.response = responseExpected;
            expectedResponseList.add(switchResponse);

        }

        // Fill object
        this.logger.writeLog(3, "Adding '" + expectedResponseList + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
        // The list is assigned only after every response has passed its checks.
        command.expectedResponses = expectedResponseList;

        return command;
    }

    /**
     * Builds the switch-open command from an <aid> and any number of <response> elements, each
     * with a non-empty onMatch sequence name.
     */
    private SwitchCommand extractSwitchOpenCommand (Node switchCommandNode) throws ScriptParseException
    {
        this.logger.writeLog(4, "ESIMPatcherLoader::extractSwitchOpenCommand()");
        // Initialize SwitchOpenCommand object
        SwitchOpenCommand command = new SwitchOpenCommand();

        // expectedResponseList
        List<SwitchResponse> expectedResponseList = new ArrayList<> ();

        // Description (optional)
        List<Node> descriptionNodeList = getChilds(switchCommandNode.getChildNodes(), "description");
        String description = null;
        if (descriptionNodeList.size() > 0)
        {
            if (descriptionNodeList.size() > 1)
                throw new ScriptParseException("<init><swich-open><description> contains more than one element");
            description = descriptionNodeList.get(0).getTextContent().trim();
            this.logger.writeLog(3, "description=" + description);
        }
        // Fill object
        command.description = (description == null) || (description.isEmpty()) ? switchCommandNode.getNodeName() : description;

        // AID (mandatory)
        List<Node> aidNodeList = getChilds(switchCommandNode.getChildNodes(), "aid");
        // Only the lack of an <aid> is rejected; aidNodeList.get(0) supplies the value.
        if (aidNodeList.size() < 1) throw new ScriptParseException("<init><switch-open> node does not contains <aid> elements !");
        // As in open, only spaces are removed from the AID, and no hex check is made.
        String aid = aidNodeList.get(0).getTextContent().replace(" ", "");
        this.logger.writeLog(3, "aid=" + aid);

        // Fill object
        command.aid = aid;

        // Retrieve response nodes
        List<Node> responseNodeList = getChilds(switchCommandNode.getChildNodes(), "response");
        this.logger.writeLog(3, "extracting list of expected response ...");
        // A switch-open with no <response> children passes this loop and ends up with an empty
        // expectedResponses list.
        for (Node responseNode : responseNodeList)
        {
            // onMatch
            String onMatch = getAttributeString(responseNode, "onMatch");
            // Fill
            String responseExpected = responseNode.getTextContent().replace(" ", "");
            // Check
            if (onMatch == null)
                throw new PatchValidationException("onMatch attribute not found for a Switch Open Command !");
            if (onMatch.isEmpty())
                throw new PatchValidationException("onMatch attribute is empty for a Switch Open Command !");
            // Spaces were already removed from the response text, so "90 00" is compared later as
            // "9000". A response made only of spaces becomes empty and throws here.
            if ((responseExpected == null) || (responseExpected.isEmpty()))
                throw new PatchValidationException("response value is null or empty for a Switch Open Command !");

            this.logger.writeLog(3, "onMatchSequence=" + onMatch);
            this.logger.writeLog(3, "responseExpected=" + responseExpected);

            /*
             * Add expected response
             */
            this.logger.writeLog(3, "Adding expected response ...");
            SwitchResponse switchResponse = new SwitchResponse();
            switchResponse.onMatch = onMatch;
            switchResponse.response = responseExpected;
            expectedResponseList.add(switchResponse);
        }

        // Fill object
        this.logger.writeLog(3, "Adding '" + expectedResponseList + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
        // The list, possibly empty, is attached to the command returned to updateInitPart.
        command.expectedResponses = expectedResponseList;

        return command;
    }

    /**
     * Returns true only for a non-null string of at least eight characters, with an even length,
     * made entirely of hex digits. Failures are reported by logging and returning false instead of
     * throwing.
     */
    public final boolean isValidApdu(String apduCommand)
    {
        boolean result = false;
        try
        {
            /*
                apduCommand must contain the following parts:
                - one byte for software-CLA,
                - one byte for INS,
                - one byte for P1,
                - one byte for P2,
                - and possibly several other bytes after that.
             */
            // ...so apdu content is at least 4 bytes !
            if ((apduCommand == null) || (apduCommand.length() < 8))
 throw new Exception("APDU command is too small !");
            // Check length (must an even length string)
 if (apduCommand.length() % 2 != 0)
 throw new Exception("APDU command have an incorrect length !");
            // Check digits (must be an hexadecimal character string)
 if (!apduCommand.matches("[0-9a-fA-F]+"))
 throw new Exception("APDU command contains incorrect digits !");
            // This is reached only when all three checks pass. For example, "00A40400" has length
            // 8, is even and is hex, so it returns true.
            result = true;
        }
        catch (Exception e)
        {
            // The message of the first failing check is logged. For example, "00A404000" is long
            // enough but has length 9, so it is logged as an incorrect length and false is
            // returned.
            this.logger.writeLog(5, "Invalid APDU Command : " + e.getMessage());
            result = false;
        }
        return result;
    }
}
