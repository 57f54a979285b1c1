/*
 * Turns a DOM Document holding a patch script into a PatchDescriptor, and throws when the script
 * is malformed. parse first checks which parts sit directly under the root. It then fills the
 * descriptor in a fixed order: the context settings first, because the init and sequence parsing
 * read its transport; then the init block, which holds one switch command plus any commands before
 * it; then every sequence. Last, checkConsistency confirms that the switch's onMatch targets and
 * each non-empty onSuccess and onError name match an existing sequence. The public extract methods
 * build one object per command element. All logging goes through the logger field that parse sets.
 */
package app.patch.script;

import app.talvato.log.LogPatcherWrapper;
import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import app.patch.core.PatchLogSink;
import app.patch.script.error.PhenotypeException;
import util.MessageBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Apart from logger, parse keeps its intermediate lists in locals and returns a new
 * PatchDescriptor each call, so one instance can parse several documents in turn.
 */
public class XmlScriptParser extends ScriptParserBase {

    /**
     * Set at the start of parse and read by every method here through a cast to LogPatcherWrapper.
     * While it is null, any logging call throws NullPointerException, so the public extract
     * methods need parse (or a direct assignment) to have run first. A sink of another type fails
     * with ClassCastException on the first log.
     */
    public PatchLogSink logger = null;
    
    /**
     * The checks run in a fixed order, so only the first problem is reported: at least one
     * description, exactly one context, at least one init and at least one sequence. Extra
     * description or init elements are not rejected; only the first of each is read, while every
     * sequence element is parsed.
     */
    public PatchDescriptor parse(PatchLogSink log, Document document) throws ESIMPatchScriptException {
        this.logger = log;
        
        
        ((LogPatcherWrapper) this.logger).log(4, "Parsing XML patch ...");
        
        Element rootElement = document.getDocumentElement();
        ((LogPatcherWrapper) this.logger).log(3, "XML root element:" + rootElement.getNodeName());
        
        NodeList nlist = rootElement.getChildNodes();
        
        List<Node> descriptionNodeList = findChildNodes(nlist, "description");
        List<Node> contextNodeList = findChildNodes(nlist, "context");
        List<Node> initNodeList = findChildNodes(nlist, "init");
        List<Node> sequenceNodeList = findChildNodes(nlist, "sequence");

        ((LogPatcherWrapper) this.logger).log(3, "count <description> node = " + descriptionNodeList.size());
        ((LogPatcherWrapper) this.logger).log(3, "count <context> node = " + contextNodeList.size());
        ((LogPatcherWrapper) this.logger).log(3, "count <init> node = " + initNodeList.size());
        ((LogPatcherWrapper) this.logger).log(3, "count <sequence> node = " + sequenceNodeList.size());
        
        if (descriptionNodeList.size() < 1) {
            throw new PhenotypeException("<description> node not defined !");
        }
        else if (contextNodeList.size() < 1) {
            throw new PhenotypeException("<context> node not defined !");
        }
        else if (contextNodeList.size() > 1) {
            throw new PhenotypeException("<context> node must be unique !");
        }
        else if (initNodeList.size() < 1) {
            throw new PhenotypeException("<init> node not defined !");
        }  
        else if (sequenceNodeList.size() < 1) {
            throw new PhenotypeException("no <sequence> node defined !");
        }
        
        ((LogPatcherWrapper) this.logger).log(3, "Creating eSIMPatchScript object ...");
        
        // Keep these calls in this order. updateInitPart and updateSequencePart both read
        // descriptor.settings.transport, which is assigned only at the end of updateContextPart.
        // Calling them earlier would switch on settings before it is set.
        PatchDescriptor descriptor = new PatchDescriptor();   
        updateDescriptionPart(descriptionNodeList.get(0), descriptor);
        updateContextPart(contextNodeList.get(0), descriptor);
        updateInitPart(initNodeList.get(0), descriptor);
        updateSequencePart(sequenceNodeList, descriptor);

        ((LogPatcherWrapper) this.logger).log(4, "Checking Script consistency ...");
        // Runs last because it reads back the init block and sequence list that the update calls
        // above store on the descriptor.
        checkConsistency(descriptor);
        
        ((LogPatcherWrapper) this.logger).log(4, "Check terminated");
        
        return descriptor;
    }

    /**
     * Only checks that the node is an element named description; nothing from it is copied into
     * the descriptor.
     */
    @SuppressWarnings("RedundantThrows")
    private void updateDescriptionPart(Node descriptionNode, PatchDescriptor descriptor) throws ESIMPatchScriptException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "updateDescriptionPart()");
        
        if (descriptionNode.getNodeType() != Node.ELEMENT_NODE || !descriptionNode.getNodeName().equals("description")) {
            throw new ESIMPatchScriptException("Incorrect descriptionNode !");
        }
        
        descriptionNode.getTextContent();
        
        // no value are retrieved
    }
    
    @SuppressWarnings("RedundantThrows")
    private void updateContextPart(Node contextNode, PatchDescriptor descriptor) throws ESIMPatchScriptException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "updateContextPart()");
        
        if (contextNode.getNodeType() != Node.ELEMENT_NODE || !contextNode.getNodeName().equals("context")) {
            throw new ESIMPatchScriptException("Incorrect contextNode !");
        }
        

        // The context is built locally and assigned to descriptor.settings only after every check
        // passes, so a thrown exception leaves settings unassigned.
        ScriptContext context = new ScriptContext();
        
        
        // protocol 
        
        List<Node> protocolNodeList = findChildNodes(contextNode.getChildNodes(), "protocol");
        // Exactly one protocol element is required: zero and two or more fail with different
        // messages.
        if(protocolNodeList.size() == 0) {
            throw new ESIMPatchScriptException("<protocol> node not defined !");
        }
        else if (protocolNodeList.size() != 1) {
            throw new ESIMPatchScriptException("<protocol> node must be unique !");
        }
        else {
            Node protocolNode = protocolNodeList.get(0);
            if (protocolNode.getNodeType() != Node.ELEMENT_NODE || !protocolNode.getNodeName().equals("protocol")) {
                throw new ESIMPatchScriptException("Incorrect protocolNode !");
            }
            String protocolFromString = protocolNode.getTextContent().trim();
            // The match is exact and case-sensitive after trimming: " apdu " is accepted and
            // "APDU" is rejected. APDU is the only transport this parser ever sets, so later
            // transport switches only reach their APDU branch.
            if (protocolFromString.contentEquals("apdu")) {
                context.transport = Transport.APDU;
            }
            else {
                throw new ESIMPatchScriptException("'" + protocolFromString + "' protocol not supported !");
            }
        }
        
        
        // retries
        
        List<Node> retriesNodeList = findChildNodes(contextNode.getChildNodes(), "maxExecutionSequence");
        // Optional. If the element is absent or appears more than once, it is silently skipped and
        // retries keep the ScriptContext default. Non-numeric text raises NumberFormatException rather
        // than a ESIMPatchScriptException.
        if (retriesNodeList.size() == 1) {
            Node retriesNode = retriesNodeList.get(0);
            if (retriesNode.getNodeType() != Node.ELEMENT_NODE || !retriesNode.getNodeName().equals("maxExecutionSequence")) {
                throw new ESIMPatchScriptException("Incorrect maxExecutionSequenceNode !");
            }
            String retriesString = retriesNode.getTextContent().trim();
            // For example, <maxExecutionSequence> 3 </maxExecutionSequence> trims to "3" and sets
            // retries to 3. A value beyond the int range also throws NumberFormatException.
            context.retries = Integer.parseInt(retriesString);
        }
        
        
        descriptor.settings = context;
    }

    @SuppressWarnings("RedundantThrows")
    private void updateInitPart(Node initNode, PatchDescriptor descriptor) throws ESIMPatchScriptException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "updateInitPart()");
        
        if (initNode.getNodeType() != Node.ELEMENT_NODE || !initNode.getNodeName().equals("init")) {
            throw new ESIMPatchScriptException("Incorrect initNode !");
        }
        
        // initCommand.source doubles as the "switch already seen" flag. It stays null until a
        // switch-open or switch-transmit is parsed, and every case below tests it. Once it is set,
        // any further element throws, so the switch must be the last element of init.
        ScriptBlock initCommand = new ScriptBlock();

        // Holds the open, close, transmit and delay commands that come before the switch, in
        // document order.
        List<Identifiable> errorCommandList = new ArrayList<>();
        
        List<Node> commandNodeList = getElementNodes(initNode.getChildNodes());
        
        ((LogPatcherWrapper) this.logger).log(3, "Parsing commandNode ...");
        
        // Worked case: <init><open/><transmit/><switch-open/></init> yields items [open, transmit]
        // and a source built from switch-open. Swapping the last two elements throws "Using a
        // command after a switch command is forbidden". A second switch, or an unknown element
        // after the switch, also throws.
        for (Node commandNode : commandNodeList) {
            
            ((LogPatcherWrapper) this.logger).log(3, "commandNode => " + commandNode.getNodeName());
            
            switch (commandNode.getNodeName()) {
                case "switch-open": {
                    
                    ((LogPatcherWrapper) this.logger).log(3, "Managing <switch-open> ...");
                    
                    if (initCommand.source != null) {
                        throw new ESIMPatchScriptException("Only one Switch command must be present on the script !");
                    }
                    
                    // Setting the source here is what closes init to any later element.
                    initCommand.setSource(extractSwitchOpenCommand(commandNode));
                    
                    break;
                }
                case "switch-transmit": {
                    
                    ((LogPatcherWrapper) this.logger).log(3, "Managing <switch-transmit> ...");
                    
                    if (initCommand.source != null) {
                        throw new ESIMPatchScriptException("Only one Switch command must be present on the script !");
                    }
                    
                    // Reads the transport that updateContextPart stored. Only APDU has a
                    // switch-transmit form; any other transport raises PatchLoadException.
                    Transport protocol = descriptor.settings.transport;
                    switch (protocol) {
                        case APDU:
                            initCommand.setSource(extractSwitchTransmitApduCommand(commandNode));
                            break;
                        default:
                            throw new PatchLoadException("<init><switch-transmit> not supported for '" + protocol + "' protocol !");
                    }
                    
                    break;
                }
                case "open":
                case "close":
                case "transmit":
                case "delay": {
                    
                    if (initCommand.source != null) {
                        throw new ESIMPatchScriptException("Using a command after a switch command is forbidden !");
                    }
                    
                    Identifiable command;
                    
                    // The same four-way dispatch also appears in updateSequencePart. A new command
                    // kind has to be added there, here, and to the outer case labels, or init will
                    // reject it through the outer default.
                    switch (commandNode.getNodeName()) {
                        case "open" :
                            command = extractOpenCommand(commandNode);
                            break;
                        case "close" :
                            command = extractCloseCommand(commandNode);
                            break;
                        case "delay":
                            command = extractDelayCommand(commandNode);
                            break;
                        case "transmit":
                            switch (descriptor.settings.transport) {
                                case APDU:
                                    command = extractTransmitCommand(commandNode);
                                    break;
                                default:
                                    throw new PatchLoadException("<init><sequence><transmit> not supported for '" + descriptor.settings.transport + "' protocol !");
                            }
                            break;
                        default:
                            throw new ESIMPatchScriptException("<sequence><" + commandNode.getNodeName() + "> not supported !");
                    }
                    
                    if(command == null) {
                        throw new ESIMPatchScriptException("Script command is null !");
                    }
                    else {
                        errorCommandList.add(command);
                    }
                    
                    break;
                }
                default:
                    throw new PhenotypeException("<init><" + commandNode.getNodeName() + "> not supported !");
            }
        }
        
        // Rejects an init with no switch at all, including an empty init or one holding only
        // ordinary commands.
        if (initCommand.source == null) {
            throw new ESIMPatchScriptException("No Switch command present on the script !");
        }
        
        // setItems is skipped when nothing comes before the switch, so the block's items keep
        // whatever a new ScriptBlock starts with.
        if (errorCommandList.size() > 0) {
            initCommand.setItems(errorCommandList);
        }
        
        // Stored in descriptor.error; checkConsistency reads this block back through getError.
        descriptor.error = initCommand;
    }

    @SuppressWarnings("RedundantThrows")
    private void updateSequencePart(List<Node> sequenceNodeList, PatchDescriptor descriptor) throws ESIMPatchScriptException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "updateSequencePart()");
        

        List<Module> updateTypeList = new ArrayList<>();
        // Names seen so far. A repeated name is caught at the second sequence, before that
        // sequence's commands are parsed.
        Set<String> sequenceNameSet = new HashSet<>();
        
        for (Node sequenceNode : sequenceNodeList) {
            Module sequence = new Module();
            
            ((LogPatcherWrapper) this.logger).log(3, "Parsing sequenceNode ...");
            
            // A missing name throws PhenotypeException and a repeated name throws ScriptException.
            // For example, two <sequence name="main"> elements fail on the second one.
            String name = getAttributeValue(sequenceNode, "name");
            if(name == null) {
                throw new PhenotypeException("<sequence> node element must contains 'name' attribute !");
            }
            else if (sequenceNameSet.contains(name)) {
                throw new ScriptException("<sequence> element already exist with same '" + name + "' name attribute !");
            }
            else {
                ((LogPatcherWrapper) this.logger).log(4, "sequence with name='" + name + "' not yet exist => manage it ...");
                sequenceNameSet.add(name);
            }
            sequence.setName(name);
            
            // onSuccess is stored through setVersion and onError through setDescription;
            // checkConsistency reads them back through getVersion and getDescription. An absent or
            // empty attribute leaves the field unset, and checkConsistency skips null or empty
            // values.
            String onSuccess = getAttributeValue(sequenceNode, "onSuccess");
            String onError = getAttributeValue(sequenceNode, "onError");
            if (onSuccess != null && !onSuccess.isEmpty()) {
                sequence.setVersion(onSuccess);
            }
            if (onError != null && !onError.isEmpty()) {
                sequence.setDescription(onError);
            }
            
            List<Identifiable> sequenceCommandList = new ArrayList<>();
            List<Node> commandNodeList = getElementNodes(sequenceNode.getChildNodes());
            
            ((LogPatcherWrapper) this.logger).log(3, "Parsing commandNode ...");
            
            
            
            // Sequences accept only open, close, delay and transmit. Switch commands are not
            // allowed here, and unknown elements throw ESIMPatchScriptException, unlike init, which throws
            // PhenotypeException.
            for (Node commandNode : commandNodeList) {
                
                ((LogPatcherWrapper) this.logger).log(3, "commandNode => " + commandNode.getNodeName());
                
                Identifiable command;
                    
                switch (commandNode.getNodeName()) {
                    case "open" :
                        command = extractOpenCommand(commandNode);
                        break;
                    case "close" :
                        command = extractCloseCommand(commandNode);
                        break;
                    case "delay":
                        command = extractDelayCommand(commandNode);
                        break;
                    case "transmit":
                        switch (descriptor.settings.transport) {
                            case APDU:
                                command = extractTransmitCommand(commandNode);
                                break;
                            default:
                                throw new PatchLoadException("<init><sequence><transmit> not supported for '" + descriptor.settings.transport + "' protocol !");
                        }
                        break;
                    default:
                        throw new ESIMPatchScriptException("<sequence><" + commandNode.getNodeName() + "> not supported !");
                }

                sequenceCommandList.add(command);
            }
            // Every element child either becomes a command or throws, so this fires only when a
            // sequence has no element children at all.
            if (sequenceCommandList.size() == 0) {
                throw new ESIMPatchScriptException("A script sequence must contains one or more valid command !");
            }
            
            sequence.setItems(sequenceCommandList);
            
            updateTypeList.add(sequence);
        }
        if (updateTypeList.size() == 0) {
            throw new ESIMPatchScriptException("Script must contains one or more valid sequence !");
        }
        
        ((LogPatcherWrapper) this.logger).log(3, "Adding '" + updateTypeList.size() + "' ESIMPatchScriptSequence to sequenceList ...");
        
        // Sequences keep document order, and checkConsistency walks them in that order.
        descriptor.actions = updateTypeList;
    }

    // Every sequence referenced by the switch command or by onSuccess/onError must exist
    private void checkConsistency(PatchDescriptor descriptor) throws ESIMPatchScriptException {
        ScriptBlock initCommand = descriptor.getError();
        List<Module> sequenceList = descriptor.getActions();
        
        ((LogPatcherWrapper) this.logger).log(4, "Checking <init> sequence ...");
        
        ScriptNode switchCommand = initCommand.source;
        // switch-open produces a ScriptSection and switch-transmit a ScriptGroup. Each branch
        // checks the onMatch names that the matching extract method stored in Attribute.value, and
        // any other source type is rejected. The name is checked against every parsed sequence, so
        // a forward reference is fine.
        if (switchCommand instanceof ScriptSection) {
            for (Attribute response : ((ScriptSection) switchCommand).getActions()) {
                String sequenceName = response.value;
                if (!hasSequence(sequenceName, sequenceList)) {
                    throw new ESIMPatchScriptException("Sequence named '" + sequenceName + "' used on <init> sequence not exist");
                }
            }
        }
        else {
            if (!(switchCommand instanceof ScriptGroup)) {
                throw new ESIMPatchScriptException("Invalid or unsupported Switch Command");
            }
            for (Attribute response : ((ScriptGroup) switchCommand).getActions()) {
                String sequenceName = response.value;
                if (!hasSequence(sequenceName, sequenceList)) {
                    throw new ESIMPatchScriptException("Sequence named '" + sequenceName + "' used on <init> sequence not exist");
                }
            }
        }
        
        ((LogPatcherWrapper) this.logger).log(4, "Checking sequence(s) ...");
        
        List<String> checkedNameList = new ArrayList<>();
        for (Module sequence : sequenceList) {
            String name = sequence.name;
            ((LogPatcherWrapper) this.logger).log(2, " - checking '" + name + "' sequence ...");
            if (checkedNameList.contains(name)) {
                throw new ESIMPatchScriptException("Sequence with name '" + name + "' must be unique");
            }
            
            // Only a direct self-reference is refused. A sequence A with onSuccess="A" fails, but
            // A with onSuccess="B" and B with onError="A" both pass, since each target exists. The
            // same two steps follow below for onError.
            String onSuccess = sequence.getVersion();
            if (onSuccess != null && !onSuccess.isEmpty()) {
                if (name.contentEquals(onSuccess)) {
                    throw new ESIMPatchScriptException("on '" + name + "' sequence, onSuccess must not call itself");
                }
                if (!hasSequence(onSuccess, sequenceList)) {
                    throw new ESIMPatchScriptException("onSuccess sequence named '" + onSuccess + "' sequence must exist");
                }
            }
            
            String onError = sequence.getDescription();
            if (onError != null && !onError.isEmpty()) {
                if (name.contentEquals(onError)) {
                    throw new ESIMPatchScriptException("on '" + name + "' sequence, onError must not call itself");
                }
                if (!hasSequence(onError, sequenceList)) {
                    throw new ESIMPatchScriptException("onError sequence named '" + onError + "' sequence must exist");
                }
            }
            
            checkedNameList.add(name);
        }
    }
    
    /**
     * Builds a ScriptSection. type gets the trimmed description, or "switch-open" when the
     * description is missing or blank. name gets the first aid. actions gets one Attribute per
     * response element. More than one description element is an error.
     */
    private ScriptNode extractSwitchOpenCommand(Node switchSection) throws ESIMPatchScriptException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "extractSwitchOpenCommand()");
        
        ScriptSection section;
        
        section = new ScriptSection();
        List<Attribute> responses = new ArrayList<>();
        
        List<Node> sdesc = findChildNodes(switchSection.getChildNodes(), "description");
        String description = null;
        if (sdesc.size() > 0) { // optional element
            if (sdesc.size() > 1) {
                throw new ESIMPatchScriptException("<init><swich-open><description> contains more than one element");
            }
            description = sdesc.get(0).getTextContent().trim();
            ((LogPatcherWrapper) this.logger).log(3, "description=" + description);
        }
        if (description == null || description.isEmpty()) {
            description = switchSection.getNodeName(); // use default if description doesn't exist
        }
        section.type = description;


        // Only the first aid child is read; a switch-open with none is rejected. Only spaces are
        // removed, not tabs or newlines; "01 02 03"
        // becomes "010203".
        List<Node> said = findChildNodes(switchSection.getChildNodes(), "aid");
        if (said.size() < 1) {
            throw new ESIMPatchScriptException("<init><switch-open> node does not contains <aid> elements !");
        }
        String aid = said.get(0).getTextContent().replace(" ", "");
        ((LogPatcherWrapper) this.logger).log(3, "aid=" + aid);

        section.setName(aid);
        

        ((LogPatcherWrapper) this.logger).log(3, "extracting list of expected response ...");
        
        // Zero response elements are accepted and leave actions empty. The switch-transmit form,
        // by contrast, requires at least one.
        List<Node> responseNodeList = findChildNodes(switchSection.getChildNodes(), "response");
        for (Node responseNode : responseNodeList) {
            String onMatchSequence = getAttributeValue(responseNode, "onMatch");
            // Spaces are removed rather than trimmed, so "90 00" is stored as "9000". A
            // whitespace-only response made of spaces becomes empty and is rejected below.
            String responseExpected = responseNode.getTextContent().replace(" ", "");
                    
            if(onMatchSequence == null) {
                throw new PhenotypeException("onMatch attribute not found for a Switch Open Command !");
            } else if(onMatchSequence.isEmpty()) {
                throw new PhenotypeException("onMatch attribute is empty for a Switch Open Command !");
            }
            
            if(responseExpected == null || responseExpected.isEmpty()) {
                throw new PhenotypeException("response value is null or empty for a Switch Open Command !");
            }
            
            ((LogPatcherWrapper) this.logger).log(3, "onMatchSequence=" + onMatchSequence);
            ((LogPatcherWrapper) this.logger).log(3, "responseExpected=" + responseExpected);
            
            ((LogPatcherWrapper) this.logger).log(3, "Adding expected response ...");
            
            // name holds the expected response and value holds the sequence to run on a match;
            // checkConsistency looks up value.
            Attribute response = new Attribute();
            response.setValue(onMatchSequence);
            response.setName(responseExpected);
            
            responses.add(response);
        }
        
        ((LogPatcherWrapper) this.logger).log(3, "Adding '" + responses.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");

        section.actions = responses;

        
        return section;
    }
    
    /**
     * Builds a ScriptGroup. name gets the description, or "switch-transmit" when it is missing or
     * blank. type gets the single send APDU, and actions gets one Attribute per response. Both
     * send and at least one response are required.
     */
    private ScriptNode extractSwitchTransmitApduCommand(Node switchCommand) throws ESIMPatchScriptException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "extractSwitchTransmitApduCommand()");
                
        ScriptGroup group;
        
        group = new ScriptGroup();
        List<Attribute> responses = new ArrayList<>();

        
        // name
        
        List<Node> sdesc = findChildNodes(switchCommand.getChildNodes(), "description");
        String description = null;
        if (sdesc.size() > 0) { // optional element
            if (sdesc.size() > 1) {
                throw new ESIMPatchScriptException("<init><switch-transmit><description> contains more than one element");
            }
            description = sdesc.get(0).getTextContent().trim();
            ((LogPatcherWrapper) this.logger).log(3, "description=" + description);
        }
        if (description == null || description.isEmpty()) {
            description = switchCommand.getNodeName(); // use default if description doesn't exist
        }
        group.name = description;

        
        // send
        
        List<Node> sendNodeList = findChildNodes(switchCommand.getChildNodes(), "send");
        if (sendNodeList.size() == 0) {
            throw new ESIMPatchScriptException("<init><switch-transmit> node must contains one <send> element !");
        }
        else if (sendNodeList.size() > 1) {
            throw new ESIMPatchScriptException("<init><switch-transmit> node must contains only one <send> element !");
        }
        // For example, "00 A4 04 00" becomes "00A40400": eight even hex digits, which pass
        // isValidApdu. On failure, isValidApdu has already logged the reason before this throw.
        String send = sendNodeList.get(0).getTextContent().replace(" ", "");
        if (!isValidApdu(send)) {
            throw new ESIMPatchScriptException("<init><switch-transmit><send> is incorrect !");
        }
        ((LogPatcherWrapper) this.logger).log(3, "send=" + send);
        
        group.setType(send); // reuse type for send element
        
        // response
        
        List<Node> responseNodeList = findChildNodes(switchCommand.getChildNodes(), "response");
        if (responseNodeList.size() == 0) {
            throw new ESIMPatchScriptException("<init><switch-transmit> node must contains one or more <response> element !");
        }
        
        for (Node responseNode : responseNodeList) {
            String onMatch = getAttributeValue(responseNode, "onMatch");
            // Unlike switch-open, the response is only trimmed, so inner spaces stay: " 90 00 " is
            // stored as "90 00".
            String responseExpected = responseNode.getTextContent().trim();
                    
            if(onMatch == null) {
                throw new PhenotypeException("onMatch attribute not found for a Switch TransmitApdu Command !");
            } else if(onMatch.isEmpty()) {
                throw new PhenotypeException("onMatch attribute is empty for a Switch TransmitApdu Command !");
            }
            
            if(responseExpected == null || responseExpected.isEmpty()) {
                throw new PhenotypeException("response value is null or empty for a Switch TransmitApdu Command !");
            }
            
            ((LogPatcherWrapper) this.logger).log(3, "onMatchSequence=" + onMatch);
            ((LogPatcherWrapper) this.logger).log(3, "responseExpected=" + responseExpected);
            
            ((LogPatcherWrapper) this.logger).log(3, "Adding expected response ...");
            
            Attribute response = new Attribute();
            response.setValue(onMatch);
            response.setName(responseExpected);
            
            responses.add(response);
        }
        
        ((LogPatcherWrapper) this.logger).log(3, "Adding '" + responses.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");

        group.actions = responses;
        
        return group;
    }
    
    /**
     * Returns a NamedValue. Its name is the trimmed description, or "open" when that is missing or
     * blank; its value is the single aid; its type is the single receive text. Exactly one aid and
     * one receive are required. Unlike transmit, an empty receive is accepted.
     */
    public final Identifiable extractOpenCommand(Node cmd) throws PhenotypeException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "extractScriptCommandOpen()");
        
        NamedValue open;
        open = new NamedValue();
        
        List<Node> sdesc = findChildNodes(cmd.getChildNodes(), "description");
        String description = null;
        if (sdesc.size() > 0) { // optional element
            if (sdesc.size() > 1) {
                throw new PhenotypeException("<open><description> contains more than one element");
            }
            description = sdesc.get(0).getTextContent().trim();
            ((LogPatcherWrapper) this.logger).log(3, "description=" + description);
        }
        if (description == null || description.isEmpty()) {
            description = cmd.getNodeName(); // use default if description doesn't exist
        }
        open.setName(description);
        
        
        // aid
        
        List<Node> said = findChildNodes(cmd.getChildNodes(), "aid");
        if (said.size() < 1) {
            throw new PhenotypeException("<open> node does not contains <aid> elements !");
        }
        else if (said.size() > 1) {
            throw new PhenotypeException("<open> node contains too many <aid> elements !");
        }
        // All spaces are stripped from the aid, but its characters are not validated the way a
        // send APDU is.
        String aid = said.get(0).getTextContent().replace(" ", "");
        ((LogPatcherWrapper) this.logger).log(3, "aid=" + aid);
        open.setValue(aid);
        
        List<Node> sreceive = findChildNodes(cmd.getChildNodes(), "receive");
        if (sreceive.size() < 1) {
            throw new PhenotypeException("<open> node does not contains <receive> elements !");
        }
        else if (sreceive.size() > 1) {
            throw new PhenotypeException("<open> node contains too many <receive> elements !");
        }
        
        
        // Only trimmed, so "90 00" keeps its inner space here, whereas transmit strips spaces from
        // its receive.
        String receive = sreceive.get(0).getTextContent().trim();
        ((LogPatcherWrapper) this.logger).log(3, "receive=" + receive);
        open.setType(receive); // reuse type for received element
            
        
        return open;
    }
    
    /**
     * Returns a KeyedPayload whose key is the trimmed description (or "delay") and whose index is
     * the single duration parsed as an int. " 500 " gives 500. Non-numeric or out-of-range text
     * throws NumberFormatException, which escapes as an unchecked exception rather than a
     * PhenotypeException.
     */
    public final Identifiable extractDelayCommand(Node cmd) throws PhenotypeException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "extractScriptCommandDelay()");
        
        KeyedPayload delay;
        delay = new KeyedPayload();
        
        List<Node> sdesc = findChildNodes(cmd.getChildNodes(), "description");
        String description = null;
        if (sdesc.size() > 0) { // optional element
            if (sdesc.size() > 1) {
                throw new PhenotypeException("<delay><description> contains more than one element");
            }
            description = sdesc.get(0).getTextContent().trim();
            ((LogPatcherWrapper) this.logger).log(3, "description=" + description);
        }
        if (description == null || description.isEmpty()) {
            description = cmd.getNodeName(); // use default if description doesn't exist
        }
        delay.setKey(description);
        
        
        //duration
        
        List<Node> sduration = findChildNodes(cmd.getChildNodes(), "duration");
        if (sduration.size() < 1) {
            throw new PhenotypeException("<delay> node does not contains <duration> elements !");
        }
        else if (sduration.size() > 1) {
            throw new PhenotypeException("<delay> node contains too many <duration> elements !");
        }
        String duration = sduration.get(0).getTextContent().trim();
        ((LogPatcherWrapper) this.logger).log(3, "duration=" + duration);
        delay.setIndex(Integer.parseInt(duration));
        
        
       
        return delay;
    }

    /**
     * Returns a CommandEntry. name comes from the description, value is the validated send APDU,
     * type is the receive text with spaces removed, and priority is the loop count. Exactly one
     * send and one receive are required.
     */
    public final Identifiable extractTransmitCommand(Node cmd) throws ESIMPatchScriptException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "extractScriptCommandTransmitApdu()");
        
        CommandEntry transmitApdu;
        transmitApdu = new CommandEntry();
        
        
        // description
        
        List<Node> sdesc = findChildNodes(cmd.getChildNodes(), "description");
        String description = null;
        if (sdesc.size() > 0) { // optional element
            if (sdesc.size() > 1) {
                throw new PhenotypeException("<transmit><description> contains more than one element");
            }
            // Unlike the other extract methods, the description is not trimmed, so surrounding
            // whitespace stays in the name. A whitespace-only description is kept rather than
            // replaced by "transmit".
            description = sdesc.get(0).getTextContent();
            ((LogPatcherWrapper) this.logger).log(3, "description=" + description);
        }
        if (description == null || description.isEmpty()) {
            description = cmd.getNodeName(); // use default if description doesn't exist
        }
        transmitApdu.setName(description);
        
        
        // send
        
        List<Node> ssend = findChildNodes(cmd.getChildNodes(), "send");
        if (ssend.size() < 1) {
            throw new PhenotypeException("<transmit> node does not contains <send> elements !");
        }
        else if (ssend.size() > 1) {
            throw new PhenotypeException("<transmit> node contains too many <send> elements !");
        }
        String send = ssend.get(0).getTextContent().replace(" ", "");

        ((LogPatcherWrapper) this.logger).log(3, "send=" + send);
        // An invalid send throws ESIMPatchScriptException, while the other checks in this method
        // throw PhenotypeException; isValidApdu logs the specific reason first.
        if (isValidApdu(send)) {
            transmitApdu.value = send;
        }
        else {
            throw new ESIMPatchScriptException("<transmit><send> is incorrect !");
        }
        
        
        // receive
        
        List<Node> sreceive = findChildNodes(cmd.getChildNodes(), "receive");
        if (sreceive.size() < 1) {
            throw new PhenotypeException("<transmit> node does not contains <receive> elements !");
        }
        else if (sreceive.size() > 1) {
            throw new PhenotypeException("<transmit> node contains too many <receive> elements !");
        }
        // Spaces are removed before the emptiness test, so a receive of only spaces fails and "90
        // 00" becomes "9000". The receive text is not checked for hex digits.
        String receive = sreceive.get(0).getTextContent().replace(" ", "");
        ((LogPatcherWrapper) this.logger).log(3, "receive=" + receive);
        if(receive.length() == 0){
            throw new PhenotypeException("<transmit><receive> node is empty !");
        }
        transmitApdu.setType(receive); // reuse type for received element
        
        
        // loop
        
        String sloop = getAttributeValue(cmd, "loop");
        // An absent loop attribute means one run: no attribute gives priority 1, and loop="3"
        // gives 3. Text that is not an int throws NumberFormatException.
        if (sloop == null) {
            sloop = "1";
        }
        int loop = Integer.parseInt(sloop);
        
        transmitApdu.setPriority(loop);
        
        
        return transmitApdu;
    }

   
    /**
     * Returns a NamedKeyValue carrying only a name: the trimmed description, or "close" when
     * missing or blank. No other child of a close element is read.
     */
    public final Identifiable extractCloseCommand(Node cmd) throws PhenotypeException {
        ((LogPatcherWrapper) this.logger).log(3, "ESIMPatcherLoader::" + "extractScriptCommandClose()");
        
        NamedKeyValue close;
        close = new NamedKeyValue();
        
        
        List<Node> sdesc = findChildNodes(cmd.getChildNodes(), "description");
        String description = null;
        if (sdesc.size() > 0) { // optional element
            if (sdesc.size() > 1) {
                throw new PhenotypeException("<close><description> contains more than one element");
            }
            description = sdesc.get(0).getTextContent().trim();
            ((LogPatcherWrapper) this.logger).log(3, "description=" + description);
        }
        if (description == null || description.isEmpty()) {
            description = cmd.getNodeName(); // use default if description doesn't exist
        }
        close.setName(description);
        
        
        return close;
    }

    /**
     * A linear scan with exact, case-sensitive contentEquals. With sequences "main" and "retry",
     * asking for "Retry" returns false. An empty list returns false. A null name throws
     * NullPointerException once the list has an element.
     */
    public final boolean hasSequence(String name, List<Module> sequenceList) {
        boolean exist = false;
        
        for (Module sequence : sequenceList) {
            if (sequence.name.contentEquals(name)) {
                exist = true;
                break;
            }
        }
        
        return exist;
    }

    /**
     * The three checks throw internally only to reach the shared catch, which logs the reason and
     * returns false. "00A4040C" (eight even hex digits) is true; "00A404" is too short;
     * "00A40400F" has odd length; "00A4040G" fails the hex pattern. Null fails the first check. A
     * logger is needed only when the result is false.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public final boolean isValidApdu(String apdu) {
        try {
            if (apdu == null || apdu.length() < 8) {
                throw new ESIMPatchScriptException("APDU command is too small !");
            }
            if (apdu.length()%2 != 0) {
                throw new ESIMPatchScriptException("APDU command have an incorrect length !");
            }
            if (!apdu.matches("[0-9a-fA-F]+")) {
                throw new ESIMPatchScriptException("APDU command contains incorrect digits !");
            }
        } catch (ESIMPatchScriptException | PatternSyntaxException e) {
            ((LogPatcherWrapper) this.logger).log(5, MessageBuilder.build(e, MessageBuilder.start("Invalid APDU Command : ")));
            return false;
        }
        return true;
    }
    
}
