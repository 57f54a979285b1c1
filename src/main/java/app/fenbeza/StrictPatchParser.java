package app.fenbeza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.cos.task.Base64Decoder;
import app.cos.task.LogHolder;
import app.cos.task.LogcatLogger;
import util.StringUtil;

/**
 * Strict variant: every section is mandatory. Exactly one FenbeZa and one CustomerSignature
 * must sit under the root, and each manifest must carry a Description and an SEVersionOrigin.
 */
public class StrictPatchParser extends XmlParser
{

    /**
     * Parse a patch document.
     * The decoder must be configured before method call.
     *
     * @param logContext
     *      Logger reference
     * @param document
     *      XML document to parse
     * @param format
     *      Expected format (not used)
     * @param packageName
     *      Not used
     *
     * @return The parsed patch
     * @throws PatchException
     */
    public FenbeZaPatch parsePatch(LogHolder logContext, Document document, FenbezaFormat format, String packageName) throws PatchException
    {
        // Keep the logger reference
        context = logContext;

        log(4, "Parsing XML patch ...");

        // Open Xml
        Element root = document.getDocumentElement();
        log(4,StringUtil.concat("XML root element:").append(root.getNodeName()).toString());

        // Read node at same level as the root node
        NodeList list = root.getChildNodes();
        // Only direct children of the root are searched; sections nested deeper are not found.
        List<Node> fenbezaNode = getChildrenByName(list, "FenbeZa");
        List<Node> customerSignatureNode = getChildrenByName(list, "CustomerSignature");

        log(4,StringUtil.concat("count <FenbeZa> node = ").append(fenbezaNode.size()).toString());
        log(4, "count <CustomerSignature> node = " + customerSignatureNode.size());

        // Both sections must occur exactly once. All counts are checked before any patch object is
        // built.
        if (fenbezaNode.size() < 1)
        {
            throw new FenbezaParseException("<FenbeZa> node not defined !");
        }

        if (fenbezaNode.size() > 1)
        {
            throw new FenbezaParseException("<FenbeZa> node must be unique !");
        }

        if (customerSignatureNode.size() < 1)
        {
            throw new FenbezaParseException(
                    "<CustomerSignature> node not defined !");
        }

        if (customerSignatureNode.size() > 1)
        {
            throw new FenbezaParseException( "<CustomerSignature> node must be unique !");
        }

        // New patch
        log(4,"Creating FenbezaPach object ...");
        FenbeZaPatch patch = new FenbeZaPatch(context);

        // Add basic infos
        patch.description = null;
        // The list must exist before scripts are parsed, because addScript throws when scripts is
        // null.
        patch.scripts = new ArrayList<ScriptComponent>();

        // Update fenbeza part
        updateFenbezaPart(fenbezaNode.get(0), patch);

        // Update CustomerSignature part
        updateCustomerSignaturePart(customerSignatureNode.get(0), patch);

        return patch;
    }

    /**
     * Update patch FenbeZa section.
     *
     * @param fenbezaNode
     *      Target &lt;FenbeZa&gt; node
     * @param patch
     *      Patch instance to update
     */
    private void updateFenbezaPart(Node fenbezaNode, FenbeZaPatch patch) throws PatchException
    {
        // Read section
        log(4, "updateFenbezaPart() ...");
        // Checks again that the node is an element named FenbeZa, so this method cannot be fed
        // some other node.
        if ((fenbezaNode.getNodeType() != Node.ELEMENT_NODE) || (!fenbezaNode
                .getNodeName().equals("FenbeZa")))
        {
            throw new FenbezaParseException("Incorrect <FenbeZa> Node !");
        }

        // Get Description
        log(4, "Extracting <Description> ...");
        List<Node> node = getChildrenByName(fenbezaNode.getChildNodes(), "Description");
        if (node.size() == 0)
        {
            throw new FenbezaParseException("<Description> is not defined !");
        }

        if (node.size() > 1)
        {
            throw new FenbezaParseException("<Description> must be uniqued !");
        }

        // Update fenbeza with description text
        String v = node.get(0).getTextContent().trim();
        if (v == null)
        {
            throw new FenbezaParseException("<Description> is not defined !");
        }

        // The text is trimmed, so whitespace-only content also counts as empty.
        if (v.length() == 0)
        {
            throw new FenbezaParseException("<Description> is empty !");
        }

        log(4, "<Description> --> " + v);
        // parsePatch resets description to null, so this only trips if the same patch is filled
        // twice.
        if (patch.description != null)
        {
            throw new PatchException("Description already defined");
        }
        patch.description = v;

        // Get metadata object
        node = getChildrenByName(fenbezaNode.getChildNodes(), "Metadata");
        if (node.size() == 0)
        {
            throw new FenbezaParseException("<Metadata> is not defined !");
        }

        if (node.size() > 1)
        {
            throw new FenbezaParseException("<Metadata> must be uniqued !");
        }

        // Parse metadata node
        log(4, "Parsing <Metadata> ...................");

        // Get script manifest
        List<Node> manifestNodes = getChildrenByName(node.get(0).getChildNodes(), "GTOScriptManifest");

        if (manifestNodes.size() == 0)
        {
            throw new FenbezaParseException("No <Metadata><GTOScriptManifest> defined !");
        }

        // Scripts declared in <Metadata>, by name
        Map<String, ScriptSequence> seq = new HashMap<String, ScriptSequence>();

        // Builds one ScriptSequence per manifest, keyed by gtoScriptName. Script bytes stay null
        // until the matching GTOScript is read.
        for (Node m : manifestNodes)
        {
            // Extract name
            String name = getAttribute(m, "gtoScriptName");

            // Extract version
            String version = getAttribute(m, "gtoScriptVersion");

            // Check name
            if (name == null)
            {
                // Both attributes are read before either is checked, so a missing name is reported
                // ahead of a missing version.
                throw new FenbezaParseException("attribute 'gtoScriptName' not present inside <Metadata><GTOScriptManifest> !");
            }

            // Check version
            if (version == null)
            {
                throw new FenbezaParseException(
                        "attribute 'gtoScriptVersion' not present inside <Metadata><GTOScriptManifest> !");
            }

            // Get Description
            log(4, "Extracting <Metadata><GTOScriptManifest><Description> ...");
            List<Node> descriptionNode = getChildrenByName(m.getChildNodes(), "Description");
            if (descriptionNode.size() == 0)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><Description> is not defined !");
            }

            if (descriptionNode.size() > 1)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><Description> must be uniqued !");
            }

            // Update fenbeza with description text
            String description = descriptionNode.get(0).getTextContent().trim();
            if (description == null)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><Description> is not defined !");
            }

            // Whitespace-only descriptions are rejected, since the text was trimmed.
            if (description.length() == 0)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><Description> is empty !");
            }

            log(4, "<Description> --> " + description);

            // Get SE version origin
            log(4, "Extracting <Metadata><GTOScriptManifest><SEVersionOrigin> ...");
            List<Node> seVersionOrigin = getChildrenByName(m.getChildNodes(), "SEVersionOrigin");
            if (seVersionOrigin.size() == 0)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><SEVersionOrigin> is not defined !");
            }

            if (seVersionOrigin.size() > 1)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><SEVersionOrigin> must be uniqued !");
            }

            // Update seQuence with SE version origin
            String originVersion = seVersionOrigin.get(0).getTextContent().trim();
            if (originVersion == null)
            {
                throw new FenbezaParseException(
                        "<Metadata><GTOScriptManifest><SEVersionOrigin> is not defined !");
            }

            // Whitespace-only versions are rejected, since the text was trimmed.
            if (originVersion.length() == 0)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><SEVersionOrigin> is empty !");
            }

            log(4, "<SEVersionOrigin> --> " + originVersion);

            // Add sequence
            ScriptSequence item = new ScriptSequence();
            item.name = name;
            FenbezaType initialType = FenbezaType.UNKNOWN;
            item.scriptBytes = null;
            item.switchOpen = null;

            // Set switch open object
            SwitchOpenCommand openCommand = new SwitchOpenCommand();

            // Manifest version and description travel with the script through its open command.
            openCommand.version = version;
            openCommand.description = description;

            // Set SEOrigin object
            SeOrigin seOrigin = new SeOrigin();

            seOrigin.version = originVersion;

            // Set patch open command
            openCommand.seOrigin = seOrigin;
            item.switchOpen = openCommand;

            // Add to list
            if (seq.containsKey(name))
            {
                // A repeated name aborts the parse rather than overwriting the earlier entry.
                throw new PatchException(
                        StringUtil.concat("Script '", name, "' found more than one time on <Metadata> part"));
            }
            else
            {
                log(4,"Adding script '" + name + "' ...");
                seq.put(name, item);
            }
        }

        // Display list
        log(4,StringUtil.concat("count of script described on <Metadata> = ").append(seq.size())
                .toString());

        // Get script manifest
        log(4, "Parsing <GTOScript> ...................");
        // GTOScript elements are direct children of FenbeZa, siblings of Metadata.
        List<Node> scriptNodes = getChildrenByName(fenbezaNode.getChildNodes(), "GTOScript");

        if (scriptNodes.size() == 0)
        {
            throw new FenbezaParseException(
                    "No <Metadata><GTOScript> defined !");
        }

        // Check that node size is consistent with script description
        log(4,StringUtil.concat("count <Metadata><GTOScript> = ").append(scriptNodes.size())
                .toString());
        // Counts must match. Together with the lookup and removal below, this pairs manifests and
        // scripts one to one. Example: manifests A, B with scripts A, A pass this count, but the
        // second A fails the lookup because the first one removed it.
        if (scriptNodes.size() != seq.size())
        {
            throw new FenbezaParseException("count of script inside <Metadata><GTOScriptManifest> and <Metadata><GTOScript> is not equal !");
        }

        // Get each script content
        for (Node s : scriptNodes)
        {
            log(4, "extracting data from <GTOScript> ...");
            String scriptNameStr = getAttribute(s, "name");

            if (scriptNameStr == null)
            {
                throw new FenbezaParseException("attribute 'name' not present inside <GTOScript> !");
            }

            // Each GTOScript name must match a manifest not yet consumed.
            if (!seq.containsKey(scriptNameStr))
            {
                throw new FenbezaParseException(
                        StringUtil.concat("Script '", scriptNameStr, "' present inside <GTOScript> not present on <Metadata> !"));
            }
            else
            {
                log(4,"Updating '" + scriptNameStr + "' ...");

                // Retrieve script item
                ScriptSequence item = seq.get(scriptNameStr);

                // Check updateType
                String updateTypeStr = getAttribute(s, "updateType");

                if (updateTypeStr == null)
                {
                    throw new FenbezaParseException("attribute 'updateType' not present inside <GTOScript> !");
                }

                // Case and surrounding whitespace are ignored, so " Patch " is accepted.
                if (updateTypeStr.toLowerCase().trim().compareTo("patch") != 0)
                {
                    throw new FenbezaParseException("Only 'updateType'='patch' is supported !");
                }

                // Compression ?
                String compressionStr = getAttribute(s, "compression");
                if (compressionStr == null)
                {
                    throw new FenbezaParseException("attribute 'compression' not present inside <GTOScript> !");
                }

                // Check that the value is a boolean string
                String lowerCompression = compressionStr.trim().toLowerCase();

                // The flag is validated but not stored. Accepted values are yes, true, no and
                // false, in any case once trimmed.
                switch (lowerCompression)
                {
                    case "yes":
                    case "true":
                    case "no":
                    case "false":
                        break;
                    default:
                        throw new PatchException(StringUtil.concat("Value '", compressionStr, "' is not compliant with boolean type"));
                }

                // Get script content
                log(4,"Extracting script content from <GTOScript> ...");
                String contentStr = s.getTextContent().trim();

                // Whitespace-only content is rejected, since the text was trimmed.
                if ((contentStr == null) || (contentStr.length() == 0))
                {
                    throw new FenbezaParseException("<GTOScript> does not contains script data !");
                }

                // Get base64 decoder
                if (decoder == null)
                {
                    // The decoder must be set on the parser before parsePatch. It is checked only
                    // once script content is reached, so structural errors are reported first.
                    throw new FenbezaParseException("FenbezaPatchSystemCall component not configured !");
                }

                // Debug
                log(4, "Script content (base64): '" + contentStr + "'");

                // Decode Base64 content
                byte[] scriptBytes = decoder.decode(contentStr);

                FenbezaType patchType = FenbezaType.PATCH;
                // The decoded bytes complete the entry built from the manifest.
                item.scriptBytes = scriptBytes;

                // Remove from seq
                seq.remove(scriptNameStr);

                // Add item to patch
                patch.addScript(item);
            }
        }

        // Check that all script in seq as been appended to the patch
        if (seq.size() > 0)
        {
            // Final guard that every manifest entry received its script bytes.
            throw new FenbezaParseException("One or more script present inside <GTOScript> not present on <Metadata> !");
        }
    }

    /**
     * Update patch CustomerSignature section.
     *
     * @param signatureNode
     *      Target &lt;CustomerSignature&gt; node
     * @param patch
     *      Patch instance to update
     */
    private void updateCustomerSignaturePart(Node signatureNode, FenbeZaPatch patch) throws PatchException
    {
        // Set signature algo
        log(4, "updateCustomerSignaturePart() ...");
        // Checks again that the node is an element named CustomerSignature.
        if ((signatureNode.getNodeType() != Node.ELEMENT_NODE) || (!signatureNode
                .getNodeName().equals("CustomerSignature")))
        {
            throw new FenbezaParseException("Incorrect <CustomerSignature> Node !");
        }

        // Algo
        String algoStr = getAttributeOrDefault(signatureNode, "algo", null);
        // algo must be present, but its value is not kept.
        if (algoStr == null)
        {
            throw new FenbezaParseException("'algo' attribute not present on <CustomerSignature> Node !");
        }

        // Signature
        CustomerSignature signature = new CustomerSignature();

        // A second signature on the same patch is rejected rather than replaced.
        if (patch.signature != null)
        {
            throw new PatchException("CustomerSignature already defined");
        }
        else
        {
            patch.signature = signature;
        }
    }

    /**
     * Logger.
     */
    public final void log(int level, String message)
    {
        // Logging is silent without a context or log. The cast requires context.log to be a
        // LogcatLogger.
        if ((context != null) && (context.log != null))
        {
            ((LogcatLogger) context.log).log(level, message);
        }
    }

    /**
     * Log holder.
     */
    public LogHolder context = null;

    /**
     * Base64 decoder for the script content.
     */
    public Base64Decoder decoder = null;
}
