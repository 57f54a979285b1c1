package app.audit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.patch.core.PatchLogSink;

/**
 * Builds an AuditScript from XML shaped as an AuditScript root with format 1.0 and open and
 * transmit children. The logger may be null.
 */
public class AuditScriptParser {

    /**
     * Instance of the log sink for all message produced by this object
     */
    public PatchLogSink logger;

    public AuditScriptParser(final PatchLogSink logger) {
        this.logger = logger;
    }

    /**
     * Returns commands in document order. Each open needs exactly one aid and one receive child;
     * each transmit exactly one send and one receive. Spaces are removed, so 00 A4 04 00 becomes
     * 00A40400. Any other element name aborts the whole parse.
     */
    public final List<AuditCommand> parseCommands(final Element eAuditScript) throws AuditScriptParseException {
        final List<AuditCommand> result = new ArrayList<AuditCommand>();

        // Collect the element children of the root node
        // (text nodes such as carriage returns are skipped)
        final NodeList column = eAuditScript.getChildNodes();
        final List<Node> commands = new ArrayList<Node>();
        for (int i = 0, numField = column.getLength(); i < numField; ++i) {
            final Node command = column.item(i);
            if (command.getNodeType() == Node.ELEMENT_NODE) {
                commands.add(command);
            }
        }


        if (logger != null) {
            logger.log(4,"Parsing AuditScript node ...");
        }
        for (final Node cmd : commands) {
            String sMsg = "Audit script command => " + cmd.getNodeName();
            if (logger != null) {
                logger.log(3, sMsg);
            }
            AuditCommand auditCommand = null;
            switch (cmd.getNodeName()) {
            //
            // Parse "<open>" node 
            //
            case "open":
                if (logger != null) {
                    logger.log(4, "Managing Audit script <open> command ...");
                }
                final OpenCommandImpl opencmd = new OpenCommandImpl();
                auditCommand = opencmd;
                String sValue = getChildText(cmd, "aid");
                // Only spaces are removed; tabs and line breaks inside the text stay in the value.
                sValue = sValue.replace(" ", "");
                sMsg = "<open> <aid> :" + sValue;
                if (logger != null) {
                    logger.log(4, sMsg);
                }
                opencmd.aid = sValue;
                //
                sValue = getChildText(cmd, "receive");
                sValue = sValue.replace(" ", "");
                sMsg = "<open> <receive> :" + sValue;
                if (logger != null) {
                    logger.log(4, sMsg);
                }
                opencmd.receive = sValue;
                break;
                //
                // Parse "<transmit>" node 
                //
            case "transmit":
                if (logger != null) {
                    logger.log(4, "Managing Audit script <transmit> command ...");
                }
                final TransmitCommandImpl tCommand = new TransmitCommandImpl();
                auditCommand = tCommand;
                sValue = getChildText(cmd, "send");
                sValue =sValue.replace(" ", "");
                sMsg = "<transmit> <send> :" + sValue;
                if (logger != null) {
                    logger.log(4, sMsg);
                }
                tCommand.send = sValue;
                //
                sValue = getChildText(cmd, "receive");
                sValue =sValue.replace(" ", "");
                sMsg = "<transmit> <receive> :" + sValue;
                if (logger != null) {
                    logger.log(4, sMsg);
                }
                tCommand.receive = sValue;
                break;
            default:
                throw new AuditScriptParseException("Audit script <" + cmd.getNodeName()
                + "> command not supported !");
            }
            // Add Audit script command to the result list
            result.add(auditCommand);
        }
        return result;
    }

    /**
     * Methode de parsing de la description de l'audit script XML
     * 
     * @param eAuditScript
     * @return La description, ou null si l'attribut est absent
     */
    public final String parseDescription(final Element eAuditScript) {
        // parse only logs the result; the description is not stored on the AuditScript.
        String sDescription = getAttribute(eAuditScript, "description");
        String sMsg = "XML Audit script description:"
        + ((sDescription != null) ? sDescription : "null");
        if (logger != null) {
            logger.log(4, sMsg);
        }
        return sDescription;
    }

    /**
     * Gives FORMAT_1_0 only for a format attribute equal to 1.0 after trimming; a missing or other
     * value gives UNKNOWN_FORMAT.
     */
    public final ScriptFormat parseFormat(final Element eAuditScript) {
        ScriptFormat result = ScriptFormat.UNKNOWN_FORMAT;

        //
        // Log message for verification
        //
        final String sFormat = getAttribute(eAuditScript, "format");
        String sMsg = "XML Audit script Format:"
        + ((sFormat != null) ? sFormat : "null");
        if (logger != null) {
            logger.log(4, sMsg);
        }

        //
        // Check format value
        //
        if (sFormat != null) {
            result=ScriptFormat.UNKNOWN_FORMAT;
            switch (sFormat.trim())
            {
                case "1.0":
                    result=ScriptFormat.FORMAT_1_0;
                    break;
            }
        }
        return result;
    }

    /**
     * Methode de lecture de la valeur textuelle d'un noeud enfant XML
     * 
     * La fonction est genere une exception si le noeud n'est pas present ou s'il y
     * a plusieurs fois le meme noeud.
     * 
     * @param elem La DOM Element
     * @param name Le nom de l'element noeud
     * 
     * @return La valeur texturel de l'element noeud
     */
    public String getChildText(final Node elem, final String name) throws AuditScriptParseException {
        // Return the single child (1) of "<command>" node with a specific 'nodename'
        // First step : determine the list of DOM element (and remove carriage return)
        final NodeList column = elem.getChildNodes();
        final List<Node> commands = new ArrayList<Node>();
        for (int i = 0, numField = column.getLength(); i < numField; ++i) {
            final Node command = column.item(i);
            if (command.getNodeType() == Node.ELEMENT_NODE) {
                if (command.getNodeName().equals(name)) {
                    commands.add(command);
                }
            }
        }
        // Second step : check if a node is present
        if (commands.isEmpty()) {
            throw new AuditScriptParseException("node '" + name + "' is missing");
        }
        // Third step : check if a node is not present more than once
        if (commands.size() > 1) {
            throw new AuditScriptParseException("node '" + name + "' must be unique");
        }
        // Return value
        return commands.get(0).getTextContent();
    }




    /**
     * Parse XML Audit Script data to obtain an AuditScript
     * object representing it
     * 
     * @param auditScript The InputStream object of the XML Audit Script data
     * @return AuditScript instanciated from the XML Audit script data
     * @throws app.audit.AuditException
     */
    public AuditScript parse(final InputStream auditScript) throws AuditException {
        // A null stream fails with the base AuditException, not the parse subclass.
        if (null == auditScript) {
            throw new AuditException("InputStream for loading Audit Script is NULL");
        }

        final AuditScript audit = new AuditScript();

        if (logger != null) {
            logger.log(4, "Initialize XML components");
        }
        // Javax XML Document loader
        DocumentBuilder builder;
        Element eAuditScriptRoot;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                // External entity declarations are not loaded. A parser that rejects these feature
                // names throws ParserConfigurationException, which is ignored so parsing goes on
                // with its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (final ParserConfigurationException unsupported) {
                // Feature not supported by this parser implementation
            }
            // Entity references stay as nodes instead of being replaced by their text.
            factory.setExpandEntityReferences(false);
            builder = factory.newDocumentBuilder();
            if (logger != null) {
                logger.log(4, "Loading XML audit script ...");
            }
            final Document document = builder.parse(auditScript);
            try {
                eAuditScriptRoot = document.getDocumentElement();

                final String sRootName = "XML root element:" + eAuditScriptRoot.getNodeName();
                if (logger != null) {
                    logger.log(3, sRootName);
                }

                // Check root name
                if (eAuditScriptRoot.getTagName().compareTo("AuditScript") != 0) {
                    throw new AuditScriptParseException("Incorrect XML element root name !");
                }
                //
                // Get Audit script format (attribute 'format') 
                //
                final ScriptFormat scriptFormat = parseFormat(eAuditScriptRoot);
                final String sMsg = "XML Audit Script Format used : " + scriptFormat;
                if (logger != null) {
                    logger.log(4, sMsg);
                }
                if (scriptFormat == ScriptFormat.UNKNOWN_FORMAT) {
                    throw new AuditScriptParseException("Unknown or unsupported XML Audit script format !");
                }

                //
                // Parse attribute 'description' if present
                //
                parseDescription(eAuditScriptRoot);

                //
                // Check and parse script commands 
                //
                switch (scriptFormat) {
                    case FORMAT_1_0:
                        final List<AuditCommand> commands = parseCommands(eAuditScriptRoot);
                        // An empty script is rejected, so a returned AuditScript always holds at
                        // least one command.
                        if (commands.isEmpty()) {
                            throw new AuditScriptParseException("One or more audit script command must be present on the Audit script");
                        }
                        audit.commands = commands;
                        break;
                    default:
                        throw new AuditScriptParseException("unsupported XML Audit script format !");
                }//switch (scriptFormat)
            } // try
            catch (final AuditScriptParseException ape) {
                // Only the message is prefixed; the original exception is not attached as cause.
                throw new AuditScriptParseException("Unable to load XML audit script : " + ape.getMessage());
            }
        } // try
        catch (final ParserConfigurationException pce) {
            final String sMsg = "Unable to load XML audit script (ParserConfigurationException) : " + pce.getMessage();
            if (logger != null) {
                logger.log(5, sMsg);
            }
            throw new AuditScriptParseException("Unable to load XML audit script (ParserConfigurationException)", pce);
        } // catch (ParserConfigurationException pce)
        catch (final IOException ioe) {
            final String sMsg = "Unable to load XML audit script (IOException) : " + ioe.getMessage();
            if (logger != null) {
                logger.log(5, sMsg);
            }
            // IOException surfaces as the base AuditException, so a catch for
            // AuditScriptParseException alone does not see it.
            throw new AuditException("Unable to load XML audit script (IOException)", ioe);
        } // catch (IOException ioe)
        catch (final SAXException se) {
            final String sMsg = "Unable to load XML audit script (SAXException) : " + se.getMessage();
            if (logger != null) {
                logger.log(5, sMsg);
            }
            throw new AuditScriptParseException("Unable to load XML audit script (SAXException)", se);
        }
        return audit;
    }


    /**
     * FOR INTERNAL USE Find the value of given attribute "name" in the given DOM
     * node
     * 
     * @param n    The node where to search attribute
     * @param name The name of attribute to find
     * @return The value of given attribute "name" in the given DOM node
     */
    public String getAttribute(final Node n, final String name) {
        if ((n != null) && (name != null)) {
            if (n.hasAttributes()) {
                // In DOM only elements carry attributes, so the cast holds whenever hasAttributes
                // is true.
                final Element elem = (Element) n;
                if (elem.hasAttribute(name)) {
                    // hasAttribute comes first because DOM getAttribute returns an empty string
                    // for a missing attribute; this method returns null instead.
                    return elem.getAttribute(name);
                }
            }
        }
        return null;
    }


}
