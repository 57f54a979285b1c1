/*
 * Loads an XML patch script from a DOM Document into a PatchDocument. parse stores the logger in a
 * shared field and gathers the root's top-level description, context, init and sequence children.
 * It rejects the script when description, init or sequence is absent, then fills the document in a
 * fixed order: description check, optional context options, the init block, and the sequence
 * groups. Each part has its own update method, and the command-level parse methods turn a single
 * action element such as open, transmit-apdu or delay into a PatchItem. Every method logs through
 * the logger field, so parse must run before the public command parsers are called on their own.
 */
package app.esim.script;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.esim.script.exception.PatchValidationException;
import app.transport.PatchLogger;
import app.transport.SessionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class permettant de charger en mémoire un script (XML)
 */
public class XmlScriptParser extends PatchParser
{

    /**
     * Starts null and is assigned only by parse, yet every method writes to it; the public
     * parseOpenCommand, parseTransmitApduCommand and parseDelayCommand therefore need parse to
     * have run first, or the first writeLog call dereferences null.
     */
    public PatchLogger logger = null;

    /**
     * Only the first description, context and init element is read and extra ones with those names
     * are ignored, while every sequence element is parsed. Any missing required part or malformed
     * command ends in an exception, so no partially filled document is returned.
     */
    @Override
    public PatchDocument parse(PatchLogger logger, Document document) throws SessionException {
        // Assigned before anything else because every helper below logs through this field.
        this.logger = logger;
        this.logger.writeLog(4, "Parsing XML patch ...");

        // récupérer l'élément racine du fichier
        Element root = document.getDocumentElement();
        this.logger.writeLog(4, "XML root element:" + root.getNodeName());

        // on récupère la liste des noeuds de toplevel
        NodeList topLevelNodes = root.getChildNodes();

        // on récupère les toplevelNodes <description>
        List<Node> descriptionNodes = getChildNodesByName(topLevelNodes, "description");

        // on récupère les toplevelNodes <context>
        List<Node> contextNodes = getChildNodesByName(topLevelNodes, "context");

        // on récupère les toplevelNodes <init>
        List<Node> initNodes = getChildNodesByName(topLevelNodes, "init");

        // on récupère les toplevelNodes <sequence>
        List<Node> sequenceNodes = getChildNodesByName(topLevelNodes, "sequence");

        // debug final
        logger.writeLog(3, "count <description> node = " + descriptionNodes.size());
        logger.writeLog(3, "count <context> node = " + contextNodes.size());
        logger.writeLog(3, "count <init> node = " + initNodes.size());
        logger.writeLog(3, "count <sequence> node = " + sequenceNodes.size());

        // Required parts are checked in this order, so a script missing both description and init
        // reports only the description error; context is the one optional top-level part.
        if (descriptionNodes.size() < 1)
            throw new SessionException("<description> node not defined !");

        if (initNodes.size() < 1)
            throw new SessionException("<init> node not defined !");

        if (sequenceNodes.size() < 1)
            throw new SessionException("no <sequence> node defined !");

        logger.writeLog(3, "Creating eSIMPatchScript object ...");
        PatchDocument document1 = new PatchDocument();

        // Mise à jour de la part "description"
        Node descriptionNode = descriptionNodes.get(0);
        updateDescriptionPart(document1, descriptionNode);

        // Mise à jour de la part "context"
        if (contextNodes.size() > 0) {
            // When context is absent, the document's options are never assigned here and keep
            // whatever default PatchDocument gives them.
            Node contextNode = contextNodes.get(0);
            updateContextPart(document1, contextNode);
        }

        // Mise à jour de la part "init"
        Node initNode = initNodes.get(0);
        updateInitPart(document1, initNode);

        // Mise à jour de la part "sequence"
        updateSequencePart(document1, sequenceNodes);

        return document1;
    }

    /**
     * Builds one PatchGroup per sequence element and replaces scriptDoc.groups with the resulting
     * list. Sequence names must be present and unique across the whole script; the first bad
     * sequence or command throws before anything is assigned to scriptDoc.
     */
    private void updateSequencePart(PatchDocument scriptDoc, List<Node> sequenceNodes) throws SessionException {
        logger.writeLog(4, "ESIMPatcherLoader::updateSequencePart()");
        List<PatchGroup> sequenceList = new ArrayList<>();

        // on parcourt tous les noeuds de sequence
        Set<String> sequenceNames = new HashSet<>();
        // Each sequence element becomes one PatchGroup, appended to sequenceList in document
        // order.
        for (Node sequenceNode : sequenceNodes)
        {
            PatchGroup scriptSequence = new PatchGroup();

            logger.writeLog(4, "Parsing sequenceNode ...");

            // on extrait le nom
            String name = getAttributeValue(sequenceNode, "name");
            if (name == null)
                throw new SessionException("<sequence> node element must contains 'name' attribute !");
            // The name set spans every sequence in the script, so two sequences both named main
            // fail on the second one with ScriptParseException, a SessionException subclass.
            if (sequenceNames.contains(name))
                throw new ScriptParseException("<sequence> element already exist with same 'name' attribute !");
            logger.writeLog(4, "sequence with name='" + name + "' not yet exist => manage it ...");
            sequenceNames.add(name);

            scriptSequence.name = name;

            // on extrait les attributes onSuccess et onError
            String onSuccess = getAttributeValue(sequenceNode, "onSuccess");
            String onError = getAttributeValue(sequenceNode, "onError");
            // Absent or empty onSuccess and onError attributes leave the PatchGroup's own defaults
            // untouched rather than storing null or an empty string.
            if (onSuccess != null && !onSuccess.isEmpty())
                scriptSequence.onSuccess = onSuccess;
            if (onError != null && !onError.isEmpty())
                scriptSequence.onError = onError;

            List<PatchItem> commands = new ArrayList<>();

            // on récupère la liste des noeuds de sequence
            NodeList commandNodes = sequenceNode.getChildNodes();

            // on récupère les noeuds <command>
            List<Node> commandsNodes = getChildNodesByName(commandNodes, "command");

            // on parcourt tous les noeuds de commande
            for (Node commandNode : commandsNodes)
            {
                logger.writeLog(4, "Parsing commandNode ...");

                // on extrait l'attribut description eventuel
                String description = getAttributeValue(commandNode, "description");
                if (description != null)
                    logger.writeLog(3, "<sequence><command> description=" + description);
                else
                    logger.writeLog(3, "<sequence><command> description attribute not defined");

                // on récupère la liste des noeuds de commande
                NodeList actionNodes = commandNode.getChildNodes();

                // on vérifie qu'il existe au moins une action dans la commande, seule la première est traitée
                List<Node> actionNodes2 = getElementChildren(actionNodes);
                // Only the first child returned by getElementChildren becomes the command; any
                // further ones are dropped without an error.
                if (actionNodes2.size() < 1)
                    throw new SessionException("<sequence><command> node does not contains node elements !");
                Node commandAction = actionNodes2.get(0);

                PatchItem scriptCommand = null;
                // Dispatch on the action's element name; the accepted names match the init block's
                // command switch, and an unknown name such as reset aborts parsing with
                // SessionException.
                switch (commandAction.getNodeName())
                {
                    case "open":
                        logger.writeLog(3, "<sequence><command><open> ...");
                        scriptCommand = parseOpenCommand(commandAction);
                        break;

                    case "transmit-apdu":
                        logger.writeLog(3, "<sequence><command><transmit-apdu> ...");
                        scriptCommand = parseTransmitApduCommand(commandAction);
                        break;

                    case "delay":
                        logger.writeLog(3, "<sequence><command><delay> ...");
                        scriptCommand = parseDelayCommand(commandAction);
                        break;

                    case "close":
                        logger.writeLog(3, "<sequence><command><close> ...");
                        logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandClose()");
                        // close reads no child data, so a new ClosePatchItem is enough.
                        scriptCommand = new ClosePatchItem();
                        break;

                    default:
                        throw new SessionException("<sequence><command><" + commandAction.getNodeName() + "> not supported !");
                }

                // Without a description attribute the action name becomes the description, so a
                // command wrapping a delay element is described as delay.
                if (description == null)
                    description = commandAction.getNodeName();
                scriptCommand.setDescription(description);

                commands.add(scriptCommand);
            }

            logger.writeLog(3, "Adding '" + commands.size() + "' command(s) to scriptSequence ...");
            scriptSequence.commands = commands;

            sequenceList.add(scriptSequence);
        }
        logger.writeLog(4, "Adding '" + sequenceList.size() + "' ESIMPatchScriptSequence to sequenceList ...");
        // Any groups already on scriptDoc are replaced, not merged.
        scriptDoc.groups = sequenceList;
    }

    /**
     * Builds the PatchBlock for the init element: an optional list of ordinary commands plus
     * exactly one switch command, which is a switch-open or a switch-transmit-apdu with its
     * expected responses. The block is attached to scriptDoc only after every part has parsed.
     */
    private void updateInitPart(PatchDocument scriptDoc, Node initNode) throws SessionException {
        logger.writeLog(4, "ESIMPatcherLoader::updateInitPart()");
        // verification du nom du noeud
        if (initNode.getNodeType() != Node.ELEMENT_NODE || !initNode.getNodeName().equals("init"))
            throw new SessionException("Incorrect initNode !");

        // on récupère la liste des noeuds de toplevel
        NodeList initNodes = initNode.getChildNodes();

        // on récupère les noeuds <command>
        List<Node> commandsNodes = getChildNodesByName(initNodes, "command");

        // on vérifie qu'il existe un toplevelNode <switch-command>, pas plus d'un
        List<Node> switchCmdNodes = getChildNodesByName(initNodes, "switch-command");
        // Both zero and several switch-command children are rejected before any ordinary command
        // is parsed.
        if (switchCmdNodes.size() < 1)
            throw new SessionException("<init><switch-command> node not defined !");
        if (switchCmdNodes.size() > 1)
            throw new SessionException("<init><switch-command> node must be unique !");

        // le bloc /!\
        PatchBlock initCommand = new PatchBlock();
        // With no command children the commands list is never assigned, so the block keeps
        // PatchBlock's default for it.
        if (commandsNodes.size() >= 1)
        {
            List<PatchItem> commands = new ArrayList<>();

            // on parcourt tous les noeuds de commande
            for (Node commandNode : commandsNodes)
            {
                logger.writeLog(4, "Parsing commandNode ...");

                // on extrait l'attribut description eventuel
                String description = getAttributeValue(commandNode, "description");
                if (description != null)
                    logger.writeLog(3, "<init><command> description=" + description);
                else
                    logger.writeLog(3, "<init><command> description attribute not defined");

                // on récupère la liste des noeuds de commande
                NodeList actionNodes = commandNode.getChildNodes();

                // on vérifie qu'il existe au moins une action dans la commande, seule la première est traitée
                List<Node> actionNodes2 = getElementChildren(actionNodes);
                if (actionNodes2.size() < 1)
                    throw new SessionException("<init><command> node does not contains node elements !");

                // Same rule as in sequences: only the first returned child is used, and the same
                // four action names are accepted below.
                Node rootAcction = actionNodes2.get(0);

                PatchItem scriptCommand = null;
                switch (rootAcction.getNodeName())
                {
                    case "open":
                        logger.writeLog(3, "<init><command><open> ...");
                        scriptCommand = parseOpenCommand(rootAcction);
                        break;

                    case "transmit-apdu":
                        logger.writeLog(3, "<init><command><transmit-apdu> ...");
                        scriptCommand = parseTransmitApduCommand(rootAcction);
                        break;

                    case "delay":
                        logger.writeLog(3, "<init><command><delay> ...");
                        scriptCommand = parseDelayCommand(rootAcction);
                        break;

                    case "close":
                        logger.writeLog(3, "<init><command><close> ...");
                        logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandClose()");
                        scriptCommand = new ClosePatchItem();
                        break;

                    default:
                        throw new SessionException("<init><command><" + rootAcction.getNodeName() + "> not supported !");
                }

                if (description == null)
                    description = rootAcction.getNodeName();
                scriptCommand.setDescription(description);

                commands.add(scriptCommand);
            }

            // Commands keep their XML order; the switch command is held apart in its own field.
            initCommand.commands = commands;
        }

        // récupération de la seule commande <switch-command>
        {
            Node switchCommandNode = switchCmdNodes.get(0);

            // on extrait l'attribut description eventuel
            String description = getAttributeValue(switchCommandNode, "description");
            if (description != null)
                logger.writeLog(3, "<init><switch-command> description=" + description);
            else
                logger.writeLog(3, "<init><switch-command> description attribute not defined");

            // on récupère la liste des noeuds de commande
            NodeList actionNodes = switchCommandNode.getChildNodes();

            // on vérifie qu'il existe une seule action dans la commande
            List<Node> actionNodes2 = getElementChildren(actionNodes);
            // Unlike ordinary commands, the switch command must yield exactly one child from
            // getElementChildren; a second one is an error instead of being ignored.
            if (actionNodes2.size() < 1)
                throw new SessionException("<init><switch-command> node does not contains node elements !");

            if (actionNodes2.size() > 1)
                throw new SessionException("<init><switch-command> node element must be unique !");

            Node rootAcction = actionNodes2.get(0);

            SwitchCommand scriptCommand = null;
            switch (rootAcction.getNodeName())
            {
                case "switch-open":
                    logger.writeLog(3, "<init><switch-command><switch-open> ...");
                    logger.writeLog(4, "ESIMPatcherLoader::extractSwitchOpenCommand()");
                    // switch-open stores an AID and a list of SwitchResponse entries, each pairing
                    // an expected response text with its onMatch value.
                    ScriptElement switchOpenCommand = new ScriptElement();
                    scriptCommand = switchOpenCommand;

                    List<SwitchResponse> expectedResponseCommand2 = new ArrayList<>();

                    // je récupère l'aid
                    List<Node> aidNodes = getChildNodesByName(rootAcction.getChildNodes(), "aid");
                    // At least one aid is required, but unlike the open command extra aid elements
                    // are not rejected; only the first is read.
                    if (aidNodes.size() < 1)
                        throw new SessionException("<init><switch-open> node does not contains <aid> elements !");
                    String aid = aidNodes.get(0).getTextContent();
                    logger.writeLog(3, "aid=" + aid);
                    switchOpenCommand.aid = aid;

                    // je parcours la liste des responses attendues
                    logger.writeLog(3, "extracting list of expected response ...");
                    // No minimum is enforced here, so a switch-open without response elements ends
                    // with an empty response list.
                    List<Node> responseNodes = getChildNodesByName(rootAcction.getChildNodes(), "response");
                    for (Node responseNode : responseNodes)
                    {
                        // récupération de l'attribut onMatchSequence et de la responseExpected
                        String onMatchSequence = getAttributeValue(responseNode, "onMatch");
                        // getTextContent is not trimmed, so a response of only spaces passes the
                        // emptiness check below and is stored as is.
                        String responseExpected = responseNode.getTextContent();

                        // controle de validité des input
                        if (onMatchSequence == null)
                            throw new PatchValidationException("onMatch attribute not found for a Switch Open Command !");
                        // Absence and emptiness of onMatch are checked separately so each case
                        // gets its own PatchValidationException message.
                        if (onMatchSequence.isEmpty())
                            throw new PatchValidationException("onMatch attribute is empty for a Switch Open Command !");
                        if (responseExpected == null || responseExpected.isEmpty())
                            throw new PatchValidationException("response value is null or empty for a Switch Open Command !");

                        // debug
                        logger.writeLog(3, "onMatchSequence=" + onMatchSequence);
                        logger.writeLog(3, "responseExpected=" + responseExpected);
                        logger.writeLog(3, "Adding expected response ...");

                        // For a response element with onMatch="main" and text X, this entry holds
                        // onMatch main and value X.
                        SwitchResponse ee = new SwitchResponse();
                        ee.onMatch = onMatchSequence;
                        ee.value = responseExpected;

                        expectedResponseCommand2.add(ee);
                    }
                    logger.writeLog(3, "Adding '" + expectedResponseCommand2.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
                    switchOpenCommand.responses = expectedResponseCommand2;

                    break;

                case "switch-transmit-apdu":
                    logger.writeLog(3, "<init><switch-command><switch-transmit-apdu> ...");
                    logger.writeLog(4, "ESIMPatcherLoader::extractSwitchTransmitApduCommand()");
                    // switch-transmit-apdu stores one APDU to send and one or more SwitchResponse
                    // entries, checked with the same rules as switch-open responses.
                    ScriptCommand switchConditionalCommand = new ScriptCommand();
                    scriptCommand = switchConditionalCommand;

                    List<SwitchResponse> expectedResponseCommand3 = new ArrayList<>();

                    // je récupère le send
                    List<Node> sendNodes = getChildNodesByName(rootAcction.getChildNodes(), "send");
                    // Exactly one send is required: zero and several both throw.
                    if (sendNodes.size() == 0)
                        throw new SessionException("<init><switch-transmit-apdu> node must contains one <send> element !");
                    if (sendNodes.size() > 1)
                        throw new SessionException("<init><switch-transmit-apdu> node must contains only one <send> element !");
                    // The send text is stored untrimmed, exactly as getTextContent returns it.
                    String send = sendNodes.get(0).getTextContent();
                    switchConditionalCommand.send = send;

                    // je parcours la liste des responses attendues
                    List<Node> responseNodes2 = getChildNodesByName(rootAcction.getChildNodes(), "response");
                    // Unlike switch-open, at least one response is mandatory here.
                    if (responseNodes2.size() == 0)
                        throw new SessionException("<init><switch-transmit-apdu> node must contains one or more <response> element !");
                    for (Node responseNode : responseNodes2)
                    {
                        // récupération de l'attribut onMatchSequence et de la responseExpected
                        String onMatchSequence = getAttributeValue(responseNode, "onMatch");
                        String responseExpected = responseNode.getTextContent();

                        // controle de validité des input
                        if (onMatchSequence == null)
                            throw new PatchValidationException("onMatch attribute not found for a Switch TransmitApdu Command !");
                        if (onMatchSequence.isEmpty())
                            throw new PatchValidationException("onMatch attribute is empty for a Switch TransmitApdu Command !");
                        if (responseExpected == null || responseExpected.isEmpty())
                            throw new PatchValidationException("response value is null or empty for a Switch TransmitApdu Command !");

                        // debug
                        logger.writeLog(3, "onMatchSequence=" + onMatchSequence);
                        logger.writeLog(3, "responseExpected=" + responseExpected);
                        logger.writeLog(3, "Adding expected response ...");

                        SwitchResponse e = new SwitchResponse();
                        e.onMatch = onMatchSequence;
                        e.value = responseExpected;

                        expectedResponseCommand3.add(e);
                    }
                    logger.writeLog(3, "Adding '" + expectedResponseCommand3.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
                    switchConditionalCommand.responses = expectedResponseCommand3;

                    break;

                default:
                    throw new SessionException("<init><switch-command><" + rootAcction.getNodeName() + "> not supported !");
            }

            // The default description is the action name, for example switch-open.
            if (description == null)
                description = rootAcction.getNodeName();

            // debug
            logger.writeLog(3, "command description =>" + description);

            // set the description
            scriptCommand.setDescription(description);

            // The switch command is stored in its own field, apart from the ordinary commands,
            // whatever its position among them in the XML.
            initCommand.switchCommand = scriptCommand;
        }

        scriptDoc.block = initCommand;
    }

    /**
     * Reads the optional context element into a fresh PatchOptions and assigns it to
     * scriptDoc.options, even when nothing inside it was recognised.
     */
    private void updateContextPart(PatchDocument scriptDoc, Node contextNode) throws SessionException {
        logger.writeLog(4, "ESIMPatcherLoader::updateContextPart()");
        // verification du nom du noeud
        if (contextNode.getNodeType() != Node.ELEMENT_NODE || !contextNode.getNodeName().equals("context"))
            throw new SessionException("Incorrect contextNode !");

        PatchOptions c = new PatchOptions();

        // on récupère la liste des noeuds de toplevel
        NodeList contextNodes = contextNode.getChildNodes();

        // on récupère les noeuds <maxExecutionSequence>, pris en compte seulement s'il y en a exactement un
        List<Node> commandsNodes = getChildNodesByName(contextNodes, "maxExecutionSequence");

        // maxExecutionSequence is applied only when exactly one such child exists; zero or several
        // leave the PatchOptions default in place without an error.
        if (commandsNodes.size() == 1)
        {
            Node commandNode = commandsNodes.get(0);

            // verification du nom du noeud
            if (commandNode.getNodeType() != Node.ELEMENT_NODE || !commandNode.getNodeName().equals("maxExecutionSequence"))
                throw new SessionException("Incorrect maxExecutionSequenceNode !");

            String strMaxExecutionSequence = commandNode.getTextContent();

            // Integer.parseInt does not trim, so a text of 5 gives 5, while a value with
            // surrounding spaces or line breaks throws NumberFormatException.
            c.maxExecutionSequence = Integer.parseInt(strMaxExecutionSequence);
        }

        scriptDoc.options = c;
    }

    /**
     * Rejects a node that is not an element named description.
     */
    private void updateDescriptionPart(PatchDocument scriptDoc, Node descriptionNode) throws SessionException {
        logger.writeLog(4, "ESIMPatcherLoader::updateDescriptionPart()");
        // verification du nom du noeud
        if (descriptionNode.getNodeType() != Node.ELEMENT_NODE || !descriptionNode.getNodeName().equals("description"))
            throw new SessionException("Incorrect descriptionNode !");

        String textContent = descriptionNode.getTextContent();
    }

    /**
     * parse the '<command> <open>' node
     */
    public final PatchItem parseOpenCommand(Node openNode) throws SessionException {
        // Builds a ScriptPatchItem from exactly one aid child and exactly one receive child; other
        // children of the open element are not read.
        logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandOpen()");
        ScriptPatchItem eSIMPatchScriptCommandOpen = new ScriptPatchItem();

        // je récupère la liste des noeuds
        List<Node> aidNodes = getChildNodesByName(openNode.getChildNodes(), "aid");

        // controle de validité
        if (aidNodes.size() < 1)
            throw new SessionException("<open> node does not contains <aid> elements !");
        // Several aid children are an error here, whereas the switch-open branch of updateInitPart
        // reads the first and ignores the rest.
        if (aidNodes.size() > 1)
            throw new SessionException("<open> node contains too many <aid> elements !");

        // je traite le AID
        String aid = aidNodes.get(0).getTextContent();
        logger.writeLog(3, "aid=" + aid);
        eSIMPatchScriptCommandOpen.aid = aid;

        // je récupère la liste des noeuds
        List<Node> receiveNodes = getChildNodesByName(openNode.getChildNodes(), "receive");

        // controle de validité
        if (receiveNodes.size() < 1)
            throw new SessionException("<open> node does not contains <receive> elements !");
        if (receiveNodes.size() > 1)
            throw new SessionException("<open> node contains too many <receive> elements !");

        // je traite le receive
        String receive = receiveNodes.get(0).getTextContent();
        logger.writeLog(3, "receive=" + receive);
        eSIMPatchScriptCommandOpen.receive = receive;

        return eSIMPatchScriptCommandOpen;
    }

    /**
     * parse the '<command> <transmit-apdu>' node
     */
    public final PatchItem parseTransmitApduCommand(Node transmitApduNode) throws SessionException {
        // Builds a ConditionalPatchItem from exactly one send and one receive child plus the
        // optional loop and verdict attributes.
        logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandTransmitApdu()");
        ConditionalPatchItem scriptCommandConditionalPatchItem = new ConditionalPatchItem();

        // je récupère la liste des noeuds
        List<Node> sendNodes = getChildNodesByName(transmitApduNode.getChildNodes(), "send");

        // controle de validité
        if (sendNodes.size() < 1)
            throw new SessionException("<transmit-apdu> node does not contains <send> elements !");
        if (sendNodes.size() > 1)
            throw new SessionException("<transmit-apdu> node contains too many <send> elements !");

        // je traite le send
        String send = sendNodes.get(0).getTextContent();
        logger.writeLog(3, "send=" + send);
        scriptCommandConditionalPatchItem.send = send;

        // je récupère la liste des noeuds
        List<Node> receiveNodes = getChildNodesByName(transmitApduNode.getChildNodes(), "receive");

        // controle de validité
        if (receiveNodes.size() < 1)
            throw new SessionException("<transmit-apdu> node does not contains <receive> elements !");
        if (receiveNodes.size() > 1)
            throw new SessionException("<transmit-apdu> node contains too many <receive> elements !");

        // je traite le receive
        String receive = receiveNodes.get(0).getTextContent();
        logger.writeLog(3, "receive=" + receive);
        scriptCommandConditionalPatchItem.receive = receive;

        // je récupère le loop
        int loop = Integer.parseInt(getAttributeValue(transmitApduNode, "loop", "1"));
        {
            // loop is parsed with "1" passed as the default. A non-numeric value such as
            // loop="many" makes Integer.parseInt throw NumberFormatException, which is not wrapped
            // in SessionException, and no range check is made, so loop="0" stores 0.
            scriptCommandConditionalPatchItem.loop = loop;
        }

        // je récupère le verdict
        String strVerdict = getAttributeValue(transmitApduNode, "verdict", "yes");
        // Verdict starts as true, and only the words no or false, in any letter case, turn it off.
        boolean verdict = true;
        if (strVerdict != null)
        {
            // compareToIgnoreCase returning 0 means a case-insensitive match, so verdict="FALSE"
            // gives false while verdict="0" or verdict="off" still gives true.
            if (strVerdict.compareToIgnoreCase("no") == 0 || strVerdict.compareToIgnoreCase("false") == 0)
                verdict = false;
        }
        {
            logger.writeLog(3, "Apply verdict : " + ((verdict) ? "yes" : "no"));
            scriptCommandConditionalPatchItem.verdict = verdict;
        }

        return scriptCommandConditionalPatchItem;
    }

    /**
     * Builds a PlainPatchItem whose duration comes from exactly one duration child parsed as an
     * int.
     */
    public final PatchItem parseDelayCommand(Node delayNode) throws SessionException {
        logger.writeLog(4, "ESIMPatcherLoader::extractScriptCommandDelay()");
        PlainPatchItem scriptCommandPlainPatchItem = new PlainPatchItem();

        // je récupère la liste des noeuds
        List<Node> durationNodes = getChildNodesByName(delayNode.getChildNodes(), "duration");

        // controle de validité
        if (durationNodes.size() < 1)
            throw new SessionException("<delay> node does not contains <duration> elements !");
        // Zero and several duration children both throw, as for the other single-value children.
        if (durationNodes.size() > 1)
            throw new SessionException("<delay> node contains too many <duration> elements !");

        // je traite la durée
        String strDuration = durationNodes.get(0).getTextContent();
        logger.writeLog(3, "duration=" + strDuration);
        // The text is parsed as is, so 250 gives 250, while a blank, decimal or space-padded value
        // throws NumberFormatException.
        int duration = Integer.parseInt(strDuration);

        scriptCommandPlainPatchItem.duration = duration;
        return scriptCommandPlainPatchItem;
    }


}
