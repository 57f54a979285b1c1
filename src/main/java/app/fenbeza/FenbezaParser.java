/*
 * Turns a parsed DOM `Document` into a `FenbezaDocument`, checking the patch structure step by
 * step and throwing `ParseException` (or its subclass `ParseFormatException`) at the first problem
 * found. Control runs in a fixed order: the root `version` attribute, then a single `<FenbeZa>`
 * child with a non-empty `<Description>`, then `<Metadata>`/`<GTOScriptManifest>` entries that
 * become `PatchEntry` items, then `<GTOScript>` elements decoded from base64 into `Payload` items,
 * then an optional `<Audit>` block of `NamedResource` items. A final pass cross-checks that every
 * manifest refers to existing scripts and audit scripts and that names are unique. The
 * `systemCall` field must be set before `parse` reaches the first script, because the base64
 * decoding goes through it.
 */
package app.fenbeza;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import android.util.Log;

import app.talvato.Base64Decoder;
import app.talvato.LogDelegate;

/**
 *
 * FenbezaParser
 *
 * This class represent the implementation of GTOScript parser.
 *
 */
public class FenbezaParser extends XmlHelper
{
    // Attributes
    /**
     *
     * These attributes are used internally by FenbezaParser class.
     *  - 'logger'    to log informations
     *  - 'systemCall'    to get some data contains in Fenbeza file
     */
    public LogDelegate logger = null;
    /**
     * Used as a `Base64Decoder` by a cast in `parse`. A component that is non-null but does not
     * implement that type fails with a `ClassCastException`, not a `ParseException`.
     */
    public SystemCallComponent systemCall = null;

    /**
     *
     * This function parses the XML document into a FenbezaDocument instance.
     *
     * @param log Log component to log informations.
     * @param doc XMl document to be parsed.
     * @param version Version of XML into file.
     *
     * @exception ParseException Parse error
     */
    public FenbezaDocument parse(LogDelegate log, Document doc, FormatVersion version) throws ParseException
    {
        // Each call overwrites the shared `logger` field. A null logger turns off all logging,
        // because every log call below is guarded by a null check.
        logger = log;
        if(logger != null) logger.log(Log.INFO, "Parsing XML patch (format 2.0) ...");

        // The constructor keeps no state, so all four lists stay null until they are assigned
        // further down.
        FenbezaDocument fenbeza = new FenbezaDocument(logger);

        // To get Document root
        Element root = doc.getDocumentElement();
        String message1 = "XML root element:"+root.getNodeName();
        if(logger != null) logger.log(Log.DEBUG, message1);

        // Get the fenbeza version
        String fenbeza_version = getAttribute(root, "version");
        // Only the presence of `version` is checked. An attribute that is present but empty
        // passes, because `getAttribute` returns whatever value is set.
        if (fenbeza_version == null) throw new ParseFormatException("fenbeza version not defined !");

        // Log the fenbeza version
        String message4 = "XML FENBEZA Version:" + fenbeza_version;
        if(logger != null) logger.log(Log.DEBUG, message4);

        // Get all nodes
        List<Node> nodes = getChildElements(root.getChildNodes(),"FenbeZa");
        if(logger != null) logger.log(2, "count <FenbeZa> node = "+nodes.size());

        // To test if only one <FenbeZa> node exists
        if (nodes.size() < 1) throw new ParseException("<FenbeZa> node not defined !");
        else if (nodes.size() > 1) throw new ParseException("<FenbeZa> node must be unique !");

        // `getChildElements` returns only direct child element nodes whose name matches exactly,
        // so the `<FenbeZa>` element must sit directly under the root.
        Node node = nodes.get(0);
        if(node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("FenbeZa"))
            throw new ParseException("Incorrect <FenbeZa> Node !");

        // Prepare ...
        Placeholder header = new Placeholder();

        /**
         * Description
         */
        if(logger != null) logger.log(3, "Extracting <Description> ...");
        List<Node> desc = getChildElements(node.getChildNodes(),"Description");
        if (desc.size() == 0) throw new ParseException("<Description> is not defined !");
        else if(desc.size() > 1) throw new ParseException("<Description> must be uniqued !");
        // `getTextContent` joins the text of all descendants, and `trim` removes surrounding
        // whitespace, so a description made only of spaces or newlines is reported as empty.
        String description = desc.get(0).getTextContent().trim();
        if (description == null) throw new ParseException("<Description> is not defined !");
        else if (description.length() == 0) throw new ParseException("<Description> is empty !");

        // Log description content
        String message6 = "<Description> --> "+description;
        if(logger != null) logger.log(3, message6);

        // Assign values to document
        fenbeza.header = header;
        // The lists are created only after the description is validated. Every later step adds to
        // these same list objects, which the getters then return.
        fenbeza.scripts = new ArrayList<DataSource>();
        fenbeza.manifests = new ArrayList<ManifestItem>();
        fenbeza.auditScripts = new ArrayList<AuditItem>();

        /**
         * Fenbeza MetaData data
         */
        nodes = getChildElements(node.getChildNodes(),"Metadata");
        if(nodes.size()==0) throw new ParseException("<Metadata> is not defined !");
        else if(nodes.size() > 1) throw new ParseException("<Metadata> must be unique !");

        Node node_metadata = nodes.get(0);

        // Parse metadata elements
        if(logger != null) logger.log(4, "Parsing <Metadata> ...................");

        // Parse GTOScriptManifest
        List<Node> nodesManifest = getChildElements(node_metadata.getChildNodes(),"GTOScriptManifest");
        // At least one manifest is required. Each one is validated and turned into one
        // `PatchEntry` in document order.
        if(nodesManifest.size()==0)
        {
            throw new ParseException("No <Metadata><GTOScriptManifest> defined !");
        }
        for(Node nodeManifest : nodesManifest)
        {
            String gtoScriptName = getAttribute(nodeManifest,"gtoScriptName");
            String gtoScriptVersion = getAttribute(nodeManifest, "gtoScriptVersion");
            String attrib_updateType = getAttribute(nodeManifest, "updateType");
            String attrib_auditScriptName = getAttribute(nodeManifest, "auditScriptName");
            // The default when `updateType` is absent.
            UpdateType updateType = UpdateType.PATCH;

            // Check name
            if (gtoScriptName == null)
                throw new ParseException("attribute 'gtoScriptName' not present inside <Metadata><GTOScriptManifest> !");

            // Check updateType
            if (attrib_updateType == null)
            {
                updateType = UpdateType.PATCH;
            }
            else
            {
                updateType = UpdateType.UNKNOWN_UPDATE_TYPE;
                // The value is trimmed and then compared exactly, with case mattering. For example
                // `" service "` becomes `SERVICE`, while `"Service"` stays `UNKNOWN_UPDATE_TYPE`
                // and is rejected below.
                switch (attrib_updateType.trim())
                {
                    case "patch" :
                        updateType = UpdateType.PATCH;
                        break;
                    case "service" :
                        updateType = UpdateType.SERVICE;
                        break;
                }

                if (updateType == UpdateType.UNKNOWN_UPDATE_TYPE)
                {
                    throw new ParseException("attribute 'updateType' inside <Metadata><GTOScriptManifest> contains invalid value !");
                }
            }

            // Check auditScriptName
            if (attrib_auditScriptName != null)
            {
                // `auditScriptName` is allowed only together with an explicit
                // `updateType="service"`. An explicit `"patch"` is refused at the next check.
                // `service` without an audit name passes here but fails the `SERVICE` check in the
                // consistency phase.
                if (attrib_updateType == null)
                {
                    throw new ParseException(
                        "'updateType' attribute must be present when 'auditScriptName' attribute is used !"
                    );
                }

                if(updateType == UpdateType.PATCH)
                {
                    throw new ParseException(
                        "attribute 'auditScriptName' inside <Metadata><GTOScriptManifest> is only authorized for service 'updateType' !"
                    );
                }
            }

            // Log ...
            if(logger != null) logger.log(3,"Extracting <Metadata><GTOScriptManifest><Description> ...");

            // Description (optional)
            String manifestDescription = "N/A";
            // The manifest description is optional and defaults to `"N/A"`. It is only logged,
            // never copied into the entry.
            List<Node> nodesMettaDataGtoScriptManifestDescription = getChildElements(nodeManifest.getChildNodes(),"Description");
            if(nodesMettaDataGtoScriptManifestDescription.size() == 0)
            {
                String message7 = "<Description> --> "+manifestDescription;
                if(logger != null) logger.log(3, message7);
            }
            else if(nodesMettaDataGtoScriptManifestDescription.size() > 1)
            {
                throw new ParseException("<Metadata><GTOScriptManifest><Description> must be uniqued !");
            }
            else
            {
                manifestDescription = nodesMettaDataGtoScriptManifestDescription.get(0).getTextContent().trim();
                String message8 = "<Description> --> "+manifestDescription;
                if(logger != null) logger.log(3, message8);
            }

            if(logger != null)
                logger.log(2,"Extracting <Metadata><GTOScriptManifest><SEOrigin> ...");

            List<Node> nodesMettaDataGtoScriptManifestSEOrigin = getChildElements(nodeManifest.getChildNodes(),"SEOrigin");
            // Exactly one `<SEOrigin>` is required per manifest, and it carries the platform,
            // version and customer identifiers as attributes.
            if(nodesMettaDataGtoScriptManifestSEOrigin.size()==0)
                throw new ParseException("<Metadata><GTOScriptManifest><SEOrigin> is not defined !");
            else if(nodesMettaDataGtoScriptManifestSEOrigin.size() > 1)
                throw new ParseException("<Metadata><GTOScriptManifest><SEOrigin> must be uniqued !");

            // These literal attribute names are matched exactly on `<SEOrigin>`. They are kept in
            // variables so the error and log messages use the same spelling.
            String patchVersionFieldName = "patchVersion_FD";
            String platformIdFieldName = "platformId_FE";
            String customerIdFieldName = "customerId_FC";

            // Platform Identifier
            String platformId = null;
            // With a null default this behaves like `getAttribute`: it returns null only when the
            // attribute is absent.
            platformId = getAttributeOrDefault(
                nodesMettaDataGtoScriptManifestSEOrigin.get(0), platformIdFieldName, null
            );

            if(platformId == null)
                throw new ParseException(
                    "'"+ platformIdFieldName +"' attribute not present on <SEOrigin> Node !"
                );

            // Log platformID_FE
            String message12 = platformIdFieldName +" -> "+platformId;
            if(logger != null) logger.log(3, message12);

            // Patch Version
            String patchVersion = null;
            patchVersion = getAttributeOrDefault(
                nodesMettaDataGtoScriptManifestSEOrigin.get(0),patchVersionFieldName, null
            );

            if(patchVersion == null)
                throw new ParseException(
                    "'" + patchVersionFieldName + "' attribute not present on <SEOrigin> Node !"
                );

            // Log patchVersion_FD
            String message13 = patchVersionFieldName +" -> "+patchVersion;
            if(logger != null) logger.log(3, message13);

            // Customer Identifier
            String customerId = null;
            // The customer identifier is optional. It may stay null and is logged as `"N/A"`.
            customerId = getAttributeOrDefault(
                nodesMettaDataGtoScriptManifestSEOrigin.get(0), customerIdFieldName, null
            );

            // Log customerId_FC
            String message14 = customerIdFieldName +" -> "+(customerId==null ? "N/A":customerId);
            if(logger != null) logger.log(3, message14);

            // Assign data
            PatchInfo info = new PatchInfo();
            // The fields are reused with other meanings: `path` holds the patch version, `name`
            // holds the platform id and `checksum` holds the customer id. The consistency phase
            // reads `path` and `getName()` back.
            info.path = patchVersion;
            info.name = platformId;
            info.checksum = customerId;

            PatchEntry entry = new PatchEntry();
            // This name must later match a `<GTOScript>` name exactly.
            entry.name = gtoScriptName;
            entry.type = updateType;
            entry.info = info;

            if (attrib_auditScriptName != null)
            {
                // `path` on the entry carries the audit script name. The `SERVICE` check in the
                // consistency phase looks it up among the parsed `<AuditScript>` names.
                entry.path = attrib_auditScriptName;
            }

            // Add to fenbeza file
            List<ManifestItem> manifestList = fenbeza.manifests;
            if(manifestList == null) throw new ParseException("List of manifest script component not initialized");
            // The list was assigned before the manifest loop, so each entry is appended in
            // manifest order.
            manifestList.add(entry);
        }

        /**
         * Fenbeza script
         */
        nodes = getChildElements(node.getChildNodes(),"GTOScript");
        // At least one script is required. Each `<GTOScript>` becomes one `Payload`.
        if(nodes.size()==0) throw new ParseException(" one or more <GTOScript> must be defined !");

        // Parse all elements
        if(logger != null) logger.log(4, "Parsing <GTOScript> ...................");
        String message9 = "count <Metadata><GTOScript> = "+nodes.size();
        if(logger != null) logger.log(3, message9);

        for(Node gtoscriptnode : nodes)
        {
            if(logger != null) logger.log(3, "extracting data from <GTOScript> ...");

            // Get and check name
            String name = getAttribute(gtoscriptnode,"name");
            // This throws the `ParseFormatException` subclass, so callers can tell a missing
            // script name apart from other parse errors.
            if (name == null) throw new ParseFormatException("attribute 'name' not present inside <GTOScript> !");

            // Compressed data
            String compression = getAttribute(gtoscriptnode,"compression");
            boolean bool_compression = false;

            // An absent or empty `compression` leaves the flag false. Otherwise `parseBoolean`
            // trims and lowercases the value and accepts only yes/true/no/false: `"YES"` gives
            // true, while `"1"` throws.
            if (compression == null || compression.isEmpty())
            {
                if(logger != null)
                    logger.log(3, "attribute 'compression' not present inside <GTOScript> => using default value");
            }
            else bool_compression = parseBoolean(compression);

            // Parse all elements
            if(logger != null) logger.log(3, "Extracting script content from <GTOScript> ...");

            // To get data content
            byte[] script_data;
            // Surrounding whitespace is removed before the length check and before decoding, so an
            // element containing only whitespace is rejected.
            String node_content = gtoscriptnode.getTextContent().trim();
            if (node_content.length() == 0) throw new ParseException("<GTOScript> does not contains script data !");

            // The decoder is checked per script, and only after the content check, so a missing
            // component is reported when the first non-empty script is reached.
            if(systemCall == null)
                throw new ParseException("FenbezaPatchSystemCall component not configured !");

            // Log script content
            String message5 = "Script content (base64): '"+node_content+"'";
            // The whole base64 payload is written to the log, so log size grows with script size.
            if(logger != null) logger.log(3, message5);

            // Decode the base64 content
            script_data = ((Base64Decoder)systemCall).decode(node_content);

            // Add GTOScript
            Payload scriptData = new Payload();
            // `name` is the key that the manifest lookup in the consistency phase compares against
            // with `contentEquals`.
            scriptData.name = name;
            scriptData.data = (byte[])null;

            scriptData.data = script_data;

            // Add to fenbeza file
            List<DataSource> scripts_list = fenbeza.scripts;
            if(scripts_list == null) throw new ParseException("List of script component not initialized");
            scripts_list.add(scriptData);
        }

        // audit scripts
        nodes = getChildElements(node.getChildNodes(),"Audit");
        // `<Audit>` is optional. When present there must be exactly one, with at least one
        // `<AuditScript>` inside it.
        if(nodes.size()>0)
        {
            if(nodes.size() > 1)
            {
                throw new ParseException ("<Audit> must be unique !");
            }

            Node gtoscriptaudit = nodes.get(0);

            // Parse all auditscript elements
            if(logger != null) logger.log(4, "Parsing <Audit> ...................");
            // `nodes` is reused for the audit scripts. The outer `<GTOScript>` list is no longer
            // needed at this point.
            nodes = getChildElements(gtoscriptaudit.getChildNodes(),"AuditScript");
            if(nodes.size()==0)
            {
                throw new ParseException(
                    "one or more <AuditScript> node must exist under <Audit> node"
                );
            }

            for(Node gtoauditscriptnode : nodes)
            {
                // Get and check auditscript name
                String audtiscriptname = getAttribute(gtoauditscriptnode, "name");
                // The name must be present and non-empty. Its uniqueness is checked only in the
                // duplicate-name pass at the end.
                if (audtiscriptname == null || audtiscriptname.isEmpty())
                {
                    throw new ParseException(
                        "'name' attribute on <AuditScript> must exist and must be unique"
                    );
                }

                if(logger != null)
                {
                    String message10 =
                    "extracting data from '"+audtiscriptname+"' audit script ...";
                    logger.log(Log.INFO, message10);
                }

                // Parse all elements
                if(logger != null) logger.log(3, "Extracting audit script content from <AuditScript> ...");

                // To get auditscript data content
                byte[] auditscript_data;
                String audit_node_content = gtoauditscriptnode.getTextContent().trim();

                if (audit_node_content.length() == 0)
                {
                    throw new ParseException("<AuditScript> does not contains script data !");
                }

                if(systemCall == null)
                {
                    throw new ParseException("FenbezaPatchSystemCall component not configured !");
                }

                // Log script content
                String message13 = "Audit script content (base64): '" + audit_node_content + "'";
                if(logger != null) logger.log(3, message13);

                // Decode the base64 content
                auditscript_data = ((Base64Decoder)systemCall).decode(audit_node_content);
                // Unlike the `<GTOScript>` path, audit scripts also reject a decode result that is
                // null or empty.
                if(auditscript_data == null || auditscript_data.length == 0)
                {
                    throw new ParseException("<AuditScript> must contains data");
                }

                // Compressed auditscript data
                String auditscript_compression = getAttribute(gtoauditscriptnode, "compression");
                boolean bool_auditscript_compression = false;
                // The same default and parsing rules as for `<GTOScript>` compression apply here.
                // An invalid value throws through `parseBoolean`.
                if(auditscript_compression == null || auditscript_compression.isEmpty())
                {
                    if(logger != null)
                    {
                        logger.log(3,"attribute 'compression' not present inside <AuditScript> => using default value");
                    }
                }
                else bool_auditscript_compression = parseBoolean(auditscript_compression);

                // Add audit script
                NamedResource auditscriptData = new NamedResource(audtiscriptname);
                // The name set by the constructor is what `SERVICE` manifests are matched against
                // in the consistency phase.
                auditscriptData.data = auditscript_data;

                // Add to fenbeza file
                List<AuditItem> ausitscripts_list = fenbeza.auditScripts;
                // This list was created together with the others before metadata parsing, so it
                // can be appended to directly.
                ausitscripts_list.add(auditscriptData);
            }
        }
        else
        {
            if(logger != null) logger.log(3, "No <Audit> node found");
        }

        if(logger != null) logger.log(4, "Check consistency of Fenbeza file loaded ...");

        // The consistency phase reads the assembled document back through its fields and getters
        // and checks the rules that span sections.
        Placeholder mHeader = fenbeza.header;
        List<ManifestItem> mManifests = fenbeza.getManifests();
        List<DataSource> mScripts = fenbeza.getScripts();
        List<AuditItem> mAuditScripts = fenbeza.getAuditScripts();

        if (mHeader == null) throw new ParseException("Fenbeza header is NULL");
        // A missing or empty manifest list is rejected.
        if(mManifests == null || mManifests.isEmpty()) throw new ParseException("Fenbeza script must contains one or more entries");
        if (mScripts == null) throw new ParseException("Fenbeza script list is NULL");
        if (mAuditScripts == null) throw new ParseException("Fenbeza audit script list is NULL");

        // Check mandatory data
        if(mScripts.isEmpty()) throw new ParseException("Script list must contains at least one entry");
        // The raw-type cast holds because every item added to the manifests is a `PatchEntry`. The
        // same holds for the `Payload` and `NamedResource` casts below.
        for(PatchEntry item : (List<PatchEntry>) (List) mManifests)
        {
            String itemName = item.name;
            if(itemName == null || itemName.isEmpty()) throw new ParseException("Script must have a name");
            boolean result = false;
            for(DataSource script : mScripts)
            {
                // This is an exact, case-sensitive linear search. For example, a manifest with
                // `gtoScriptName="init"` needs a `<GTOScript name="init">`, and `"Init"` would not
                // match.
                if(((Payload)script).name.contentEquals(itemName))
                {
                    result = true;
                    break;
                }
            }
            if(!result)
            {
                String message = "Script '"+itemName+"' not exist";
                throw new ParseException(message);
            }

            // Only `SERVICE` entries need an audit script. For example, `updateType="service"`
            // without `auditScriptName` passes the metadata checks but is rejected here.
            if (item.type == UpdateType.SERVICE)
            {
                String auditScriptName = item.path;
                if (
                    auditScriptName == null ||
                    auditScriptName.isEmpty()
                )
                {
                    String message = "Script '"+itemName+"' do not define an AuditScript";
                    throw new ParseException(message);
                }

                result = false;
                for (AuditItem audit : mAuditScripts)
                {
                    // The audit script name is matched by an exact linear search over the parsed
                    // audit scripts.
                    if (((NamedResource)audit).name.contentEquals(auditScriptName))
                    {
                        result = true;
                        break;
                    }
                }
                if(!result)
                {
                    String message = "AuditScript '"+auditScriptName+"' not exist";
                    throw new ParseException(message);
                }
            }

            PatchInfo manifestInfo = item.info;
            if(manifestInfo == null)
            {
                String message = "SEOrigin is missing for script '"+itemName+"'";
                throw new ParseException(message);
            }

            String patchVersion = manifestInfo.path;
            String platformId = manifestInfo.getName();

            // Presence was checked during parsing, but an empty value only fails here. For
            // example, `patchVersion_FD=""` passes the metadata step and throws at this point.
            if(patchVersion == null || patchVersion.isEmpty())
            {
                String message = "PatchVersion is missing for script '"+itemName+"'";
                throw new ParseException(message);
            }
            else if(platformId == null || platformId.isEmpty())
            {
                String message = "PlatformId is missing for script '"+itemName+"'";
                throw new ParseException(message);
            }
        }

        // Check name duplication
        List<String> names = new ArrayList<String>();

        // Scripts
        for(Payload script : (List<Payload>) (List) mScripts)
        {
            // Duplicates are found with `List.contains`, which is quadratic in the number of
            // scripts. The first repeated name stops parsing.
            String scriptName = script.name;
            if(names.contains(scriptName))
            {
                String message = "Script with name '"+scriptName+"' must be unique";
                throw new ParseException(message);
            }
            else
            {
                names.add(scriptName);
            }
        }
        // Clearing between the two passes means a script and an audit script may share a name.
        // Only duplicates within each kind are rejected.
        names.clear();

        // Audit Scripts
        for(NamedResource auditScript : (List<NamedResource>) (List) mAuditScripts)
        {
            // Audit script names must be unique so that each `SERVICE` manifest resolves to a
            // single audit script.
            String auditScriptName = auditScript.name;
            if(names.contains(auditScriptName))
            {
                String message = "AuditScript with name '"+auditScriptName+"' must be unique";
                throw new ParseException(message);
            }
            else
            {
                names.add(auditScriptName);
            }
        }

        if(logger != null) logger.log(4, "Check terminated successfully");

        // The returned document holds the same list objects that were filled above, and its
        // getters hand out these same objects.
        return fenbeza;
    }
}
