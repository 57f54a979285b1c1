/*
 * Turns a parsed XML DOM into a FenbeZaPatch. parsePatch requires exactly one FenbeZa element and
 * at most one CustomerSignature among the root's direct children. It creates the patch with an
 * empty script list and fills it through updateFenbezaPart, then through
 * updateCustomerSignaturePart when a signature element is present. updateFenbezaPart first builds
 * one ScriptSequence per GTOScriptManifest in a map keyed by name, then matches each GTOScript
 * element to an entry, attaches the decoded bytes and moves the entry into the patch. The decoder
 * field must be set before parsing, and context is replaced on every parse and used by every log
 * call.
 */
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
 * Relies on XmlParser for child lookup and attribute reads. Unlike StrictPatchParser, it lets the
 * signature section and the per-script descriptions be absent, and it reads origin data from
 * SEOrigin attributes.
 */
public class LenientPatchParser extends XmlParser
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
        log(4, StringUtil.concat("XML root element:").append(root.getNodeName()).toString());

        // Read node at same level as the root node
        NodeList list = root.getChildNodes();
        // getChildrenByName keeps only element children of the root, one level deep. Whitespace
        // text, comments and deeper elements with these names do not change the counts checked
        // below.
        List<Node> fenbezaNode = getChildrenByName(list, "FenbeZa");
        List<Node> customerSignatureNode = getChildrenByName(list, "CustomerSignature");

        log(4, StringUtil.concat("count <FenbeZa> node = ").append(fenbezaNode.size()).toString());
        log(4, "count <CustomerSignature> node = " + customerSignatureNode.size());

        // FenbeZa is still mandatory and unique. CustomerSignature may be absent but must not
        // repeat.
        if (fenbezaNode.size() < 1)
        {
            // All count checks run before the patch is created, so a malformed root fails before
            // any parsing work is done.
            throw new FenbezaParseException("<FenbeZa> node not defined !");
        }

        if (fenbezaNode.size() > 1)
        {
            throw new FenbezaParseException("<FenbeZa> node must be unique !");
        }

        if (customerSignatureNode.size() < 1)
        {
            // A missing signature is only logged, and patch.signature stays null in the returned
            // patch.
            log(4,"<CustomerSignature> node not defined");
        }

        if (customerSignatureNode.size() > 1)
        {
            throw new FenbezaParseException("<CustomerSignature> node must be unique !");
        }

        // New patch
        log(4,"Creating FenbezaPach object ...");
        FenbeZaPatch patch = new FenbeZaPatch(context);

        // Add basic infos
        patch.description = null;
        // This must happen before updateFenbezaPart, because addScript throws when scripts is
        // null.
        patch.scripts = new ArrayList<ScriptComponent>();

        // Update fenbeza part
        updateFenbezaPart(fenbezaNode.get(0), patch);

        // Update CustomerSignature part
        if(customerSignatureNode.size() == 1){
            // Zero is allowed and more than one was already rejected, so this runs only for a
            // single signature element.
            updateCustomerSignaturePart(customerSignatureNode.get(0), patch);
        }

        // The returned patch has a non-empty description and scripts in GTOScript document order.
        // Its signature is null when the section was absent.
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
        log(4,"updateFenbezaPart() ...");
        // Checks again that the node is an element named FenbeZa.
        if ((fenbezaNode.getNodeType() != Node.ELEMENT_NODE) || (!fenbezaNode
                .getNodeName().equals("FenbeZa")))
        {
            // Nodes passed in by parsePatch come from getChildrenByName with this same name, so
            // this check passes for them.
            throw new FenbezaParseException("Incorrect <FenbeZa> Node !");
        }

        // Get Description
        log(4, "Extracting <Description> ...");
        // Only direct children of FenbeZa are searched, so a Description nested inside a manifest
        // is not counted here.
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

        if (v.length() == 0)
        {
            throw new FenbezaParseException("<Description> is empty !");
        }

        log(4, "<Description> --> " + v);
        // parsePatch sets description to null first, so this passes on the first call and throws
        // if the same patch is filled twice.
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

        for (Node m : manifestNodes)
        {
            // Extract name
            String name = getAttribute(m, "gtoScriptName");

            // Extract version
            String version = getAttribute(m, "gtoScriptVersion");

            // Check name
            if (name == null)
            {
                throw new FenbezaParseException("attribute 'gtoScriptName' not present inside <Metadata><GTOScriptManifest> !");
            }

            // Check version
            if (version == null)
            {
                throw new FenbezaParseException("attribute 'gtoScriptVersion' not present inside <Metadata><GTOScriptManifest> !");
            }

            // Default description is null
            String description = null;

            // Get Description
            log(4, "Extracting <Metadata><GTOScriptManifest><Description> ...");
            // The per-script description is optional here. When it is absent, description stays
            // null and is stored as null on the open command.
            List<Node> descriptionNode = getChildrenByName(m.getChildNodes(), "Description");
            if (descriptionNode.size() == 0)
            {
                log(4, "<Description> --> N/A");
            }
            else
            {
                if (descriptionNode.size() > 1)
                {
                    throw new FenbezaParseException("<Metadata><GTOScriptManifest><Description> must be uniqued !");
                }

                // Update fenbeza with description text
                description = descriptionNode.get(0).getTextContent().trim();
                log(4, "<Description> --> " + description);
            }

            // Get SE index origin
            log(4, "Extracting <Metadata><GTOScriptManifest><SEOrigin> ...");

            List<Node> seOriginNode = getChildrenByName(m.getChildNodes(), "SEOrigin");

            if (seOriginNode.size() == 0)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><SEOrigin> is not defined !");
            }

            if (seOriginNode.size() > 1)
            {
                throw new FenbezaParseException("<Metadata><GTOScriptManifest><SEOrigin> must be uniqued !");
            }

            // SE origin platformId
            String seOriginPlatformIdStr = getAttributeOrDefault(seOriginNode.get(0), "platformId_FE", null);
            if (seOriginPlatformIdStr == null)
            {
                throw new FenbezaParseException("'platformId_FE' attribute not present on <SEOrigin> Node !");
            }

            // SE version origin
            String originVersionStr = getAttributeOrDefault(seOriginNode.get(0), "patchVersion_FD", null);
            if (originVersionStr == null)
            {
                throw new FenbezaParseException("'patchVersion_FD' attribute not present on <SEOrigin> Node !");
            }

            // Customer Id
            String customerIdStr = getAttributeOrDefault(seOriginNode.get(0), "customerId_FC", null);

            // Update seQuence with SE index origin
            SeOrigin seOrigin = new SeOrigin();

            seOrigin.version = originVersionStr;
            seOrigin.platformId = seOriginPlatformIdStr;
            seOrigin.customerId = customerIdStr;

            // Get memory information
            log(4, "Extracting <Metadata><GTOScriptManifest><Memory> ...");
            // Memory is optional. When several are present only the first is read, and there is no
            // uniqueness check.
            List<Node> memoryNode = getChildrenByName(m.getChildNodes(), "Memory");
            // msg holds the last memory log line: this text when Memory is absent, otherwise the
            // NVM figure after RAM has been logged.
            String msg = "Memory node not present";

            if (memoryNode.size() > 0)
            {
                log(4, "Memory node is present => extracting data ...");

                // Memory needed in RAM and NVM
                String ramStr = getAttributeOrDefault(memoryNode.get(0), "RAM", null);
                String nvmStr = getAttributeOrDefault(memoryNode.get(0), "NVM", null);

                if (ramStr == null)
                {
                    throw new FenbezaParseException("'RAM' attribute not present on <Memory> Node !");
                }

                if (nvmStr == null)
                {
                    throw new FenbezaParseException("'NVM' attribute not present on <Memory> Node !");
                }

                // Integer.valueOf takes an optional sign and decimal digits, e.g. "4096" gives
                // 4096. Non-numeric or out-of-int-range text is reported as a
                // FenbezaParseException.
                Integer ramQuantity;
                Integer nvmQuantity;
                try
                {
                    ramQuantity = Integer.valueOf(ramStr);
                    nvmQuantity = Integer.valueOf(nvmStr);
                }
                catch (NumberFormatException e)
                {
                    throw new FenbezaParseException("'RAM' or 'NVM' attribute is not a valid integer on <Memory> Node !");
                }

                // For example, RAM="4096" logs "Memory RAM needed : 4096 bytes".
                log(4, "Memory RAM needed : " + ramQuantity + " bytes");
                msg = "Memory NVM needed : " + nvmQuantity + " bytes";
            }

            // Log information
            log(4, msg);

            // Read the optional SE reset flags
            log(4, "Extracting <Metadata><GTOScriptManifest><SEReset> ...");
            // SEReset is optional and, like Memory, only its first occurrence is read. Both
            // attributes are required once the element exists.
            List<Node> seResetNode = getChildrenByName(m.getChildNodes(), "SEReset");
            String seResetMsg = "SEReset node not present";

            if (seResetNode.size() > 0)
            {
                log(4, "SEReset node is present => extracting data ...");

                // SE reset tags
                String beforeExecution = getAttributeOrDefault(seResetNode.get(0), "beforeExecution", null);
                String afterExecution = getAttributeOrDefault(seResetNode.get(0), "afterExecution", null);

                if (beforeExecution == null)
                {
                    throw new FenbezaParseException("'beforeExecution' attribute not present on <SEReset> Node !");
                }

                if (afterExecution == null)
                {
                    throw new FenbezaParseException("'afterExecution' attribute not present on <SEReset> Node !");
                }

                // Only "yes" counts as true, ignoring case and surrounding spaces. For example, "
                // YES " gives true, while "true" gives false.
                boolean beforeFlag = beforeExecution.trim().equalsIgnoreCase("yes");
                boolean afterFlag = afterExecution.trim().equalsIgnoreCase("yes");
            }
            else
            {
                log(4, seResetMsg);
            }

            // Add sequence
            ScriptSequence item = new ScriptSequence();
            item.name = name;
            FenbezaType initialType = FenbezaType.UNKNOWN;
            item.scriptBytes = null;
            item.switchOpen = null;

            // Set switch open object
            SwitchOpenCommand openCommand = new SwitchOpenCommand();

            // The open command carries the manifest version, the possibly null description and the
            // SE origin built above.
            openCommand.version = version;
            openCommand.description = description;
            openCommand.seOrigin = seOrigin;
            item.switchOpen = openCommand;

            // Add to list
            if (seq.containsKey(name))
            {
                throw new PatchException(StringUtil.concat("Script '", name, "' found more than one time on <Metadata> part"));
            }
            else
            {
                log(4, "Adding script '" + name + "' ...");
                seq.put(name, item);
            }
        }

        // Display list
        log(4, StringUtil.concat("count of script described on <Metadata> = ").append(seq.size()).toString());

        // Get script manifest
        log(4, "Parsing <GTOScript> ...................");
        // GTOScript elements are direct children of FenbeZa, siblings of Metadata.
        List<Node> scriptNodes = getChildrenByName(fenbezaNode.getChildNodes(), "GTOScript");

        if (scriptNodes.size() == 0)
        {
            throw new FenbezaParseException("No <Metadata><GTOScript> defined !");
        }

        // Check that node size is consistent with script description
        log(4, StringUtil.concat("count <Metadata><GTOScript> = ").append(scriptNodes.size()).toString());
        // Equal counts alone do not guarantee matching names. The removal at each match catches
        // repeats. For example, with manifests A and B and scripts A and A, the counts are 2 and
        // 2, the first A removes entry A, and the second A is no longer found and throws.
        if (scriptNodes.size() != seq.size())
        {
            throw new FenbezaParseException("count of script inside <Metadata><GTOScriptManifest> and <Metadata><GTOScript> is not equal !");
        }

        // Get each script content
        for (Node s : scriptNodes)
        {
            log(4, "extracting data from <GTOScript> ...");
            // Names are compared by exact String equality through the map, so "Script1" and
            // "script1" do not match.
            String scriptNameStr = getAttribute(s, "name");

            if (scriptNameStr == null)
            {
                throw new FenbezaParseException("attribute 'name' not present inside <GTOScript> !");
            }

            if (!seq.containsKey(scriptNameStr))
            {
                throw new FenbezaParseException(StringUtil.concat("Script '", scriptNameStr, "' present inside <GTOScript> not present on <Metadata> !"));
            }
            else
            {
                log(4, "Updating '" + scriptNameStr + "' ...");

                // Retrieve script item
                ScriptSequence item = seq.get(scriptNameStr);

                // Check updateType
                String updateTypeStr = getAttribute(s, "updateType");

                if (updateTypeStr == null)
                {
                    throw new FenbezaParseException("attribute 'updateType' not present inside <GTOScript> !");
                }

                // The comparison ignores case and surrounding spaces, so " Patch " is accepted.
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

                // The value is only validated here. Any other text, including an empty string,
                // throws PatchException.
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
                log(4, "Extracting script content from <GTOScript> ...");
                // The whole text content of the GTOScript element, descendants included, is taken
                // as the Base64 payload after trimming.
                String contentStr = s.getTextContent().trim();

                if ((contentStr == null) || (contentStr.length() == 0))
                {
                    throw new FenbezaParseException("<GTOScript> does not contains script data !");
                }

                // Get base64 decoder
                if (decoder == null)
                {
                    throw new FenbezaParseException("FenbezaPatchSystemCall component not configured !");
                }

                // Debug
                log(4, "Script content (base64): '" + contentStr + "'");

                // Decode Base64 content
                byte[] scriptBytes = decoder.decode(contentStr);

                FenbezaType patchType = FenbezaType.PATCH;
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
        // Nodes passed in by parsePatch already match this name, so the check passes for them.
        if ((signatureNode.getNodeType() != Node.ELEMENT_NODE)
                || (!signatureNode.getNodeName().equals("CustomerSignature")))
        {
            throw new FenbezaParseException("Incorrect <CustomerSignature> Node !");
        }

        // Algo
        String algoStr = getAttributeOrDefault(signatureNode, "algo", null);
        if (algoStr == null)
        {
            throw new FenbezaParseException("'algo' attribute not present on <CustomerSignature> Node !");
        }

        // Signature
        CustomerSignature signature = new CustomerSignature();

        // A new patch starts with a null signature, so the first call stores it and a repeat call
        // on the same patch throws.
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
        // Logging is skipped silently when no context or logger is set. The cast requires
        // context.log to be a LogcatLogger, otherwise a ClassCastException is thrown.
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
