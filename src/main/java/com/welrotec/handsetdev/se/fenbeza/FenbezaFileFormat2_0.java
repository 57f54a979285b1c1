package com.welrotec.handsetdev.se.fenbeza;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FenbezaFileFormat2_0
 * Class represents XML file format version 2.0
 *
 */

public class FenbezaFileFormat2_0 extends AbstractFenbezaPatchXmlFileFormat {

	/**
	 * Both fields are per-instance state: each extractXmlFenbeza call replaces the logger, and
	 * the system call must be set before parsing any script content.
	 */
	protected IFenbezaLogger _fenbezaLogger = null;
	protected IFenbezaSystemCall _fenbezaSystemCall = null;
	
	
	/**
	 * Must be called before extractXmlFenbeza, otherwise the first <GTOScript> with content
	 * fails with "not configured".
	 */
	public void setFenbezaSystemCall(IFenbezaSystemCall fenbezaSystemCall) {
		_fenbezaSystemCall = fenbezaSystemCall;
	}
	
	/**
	 * Extract fenbeza object from XML file
	 */
	public IFenbeza extractXmlFenbeza(IFenbezaLogger fenbezaLogger, 
												Document document, 
												FenbezaFileFormat fenbezaFileFormat) 
	throws FenbezaException {
		// The logger may be null; logMessage then drops every message instead of failing.
		_fenbezaLogger = fenbezaLogger;
		logMessage(4, "Parsing XML patch (format 2.0) ...");
		IFenbeza fenbeza = new Fenbeza(_fenbezaLogger);
		//get XML root element
		Element xmlRootElement = document.getDocumentElement();
		logMessage(3, "XML root element:"+xmlRootElement.getNodeName());
		//get Fenbeza XML version
		String fenbezaFileVersion = getNodeAttribute(xmlRootElement, "version");
		// Only presence is checked: any version text is accepted and stored, and the
		// fenbezaFileFormat argument is recorded separately from it.
		if (fenbezaFileVersion == null) {
			throw new FenbezaFileFormatException("fenbeza version not defined !");
		}
		logMessage(3, "XML FENBEZA Version:"+(fenbezaFileVersion!=null?fenbezaFileVersion:"null"));
		//get all <FenbeZa> node 
		NodeList xmlRootNode = xmlRootElement.getChildNodes();
		List<Node> FenbeZaNodes = getNodesOnNodeList(xmlRootNode, "FenbeZa");
		logMessage(2, "count <FenbeZa> node = "+(FenbeZaNodes!=null?FenbeZaNodes.size():"N/A") );
		//check if <FenbeZa> node exists
		if (FenbeZaNodes == null || FenbeZaNodes.size() < 1) {
			throw new FenbezaException("<FenbeZa> node not defined !");
		}
		if (FenbeZaNodes.size() > 1) {
			throw new FenbezaException("<FenbeZa> node must be unique !");
		}
		//check node type 
		Node fenbezaNode = FenbeZaNodes.get(0);
		// Rejects a matched node that is not an element named exactly "FenbeZa".
		if (fenbezaNode.getNodeType() != Node.ELEMENT_NODE || !fenbezaNode.getNodeName().equals("FenbeZa")) {
			throw new FenbezaException("Incorrect <FenbeZa> Node !");
		}
		//check <Description> node
		IFenbeza_Header header = new Fenbeza_Header();
		// The description is mandatory and must be non-blank; extractDescription throws before
		// returning null, so this branch is a second guard.
		String description = extractDescription(fenbezaNode);
		if (description == null) {
			throw new FenbezaFileFormatException("fenbeza description not defined !");
		}
		//add data to fenbeza
		header.setFormat(fenbezaFileFormat);
		header.setDescription(description);
		header.setVersion(fenbezaFileVersion);
		// The header is set before any manifest, script or audit script is added.
		fenbeza.init(header);
		//check <Metadata> node
		List<Node> MetadataNodes = getNodesOnNodeList(fenbezaNode.getChildNodes(), "Metadata");
		// Exactly one <Metadata> is required: zero and two both fail.
		if (MetadataNodes == null || MetadataNodes.size() == 0) {
			throw new FenbezaException("<Metadata> is not defined !" );
		}
		if (MetadataNodes.size() > 1) {
			throw new FenbezaException("<Metadata> must be unique !" );
		}
		//extract <Metadata> node data
		extractFenbeza_Metadata(fenbeza, MetadataNodes.get(0));
		//check <GTOScript> node
		List<Node> GTOScriptNodes = getNodesOnNodeList(fenbezaNode.getChildNodes(), "GTOScript");
		// At least one <GTOScript> is required; there is no upper bound.
		if (GTOScriptNodes == null || GTOScriptNodes.size() == 0) {
			throw new FenbezaException(" one or more <GTOScript> must be defined !");
		}
		//extract <GTOScript> node data
		extractFenbeza_GTOScript(fenbeza, GTOScriptNodes);
		//check <Audit> node
		List<Node> AuditNodes = getNodesOnNodeList(fenbezaNode.getChildNodes(), "Audit");
		// <Audit> is optional, but without it any SERVICE manifest fails the consistency check,
		// either for a missing audit name or an unknown one.
		if (AuditNodes != null && AuditNodes.size() > 0) {
			if (AuditNodes.size()>1) {
				throw new FenbezaException("<Audit> must be unique !");
			}
			extractFenbeza_Audit(fenbeza, AuditNodes.get(0));
		}
		else {
			logMessage(3, "No <Audit> node found");
		}
		//check consistency of Fenbeza loaded (all script defined in Metadata is contained in script list)
		checkConsistencyOfFenbeza(fenbeza);
		return fenbeza;
	}
	
	
	/**
	 * Extract <Metadata> node data
	 * @throws FenbezaException 
	 */
	private void extractFenbeza_Metadata(IFenbeza fenbeza, Node metadataRootNode) throws FenbezaException {
		//parse <Metadata> node
		logMessage(4, "Parsing <Metadata> ...................");
		//parse <GTOScriptManifest> node(s)
		List<Node> metadataGTOScriptManifestNodes = getNodesOnNodeList(metadataRootNode.getChildNodes(), "GTOScriptManifest");
		if (metadataGTOScriptManifestNodes == null || metadataGTOScriptManifestNodes.size() == 0) {
			throw new FenbezaException("No <Metadata><GTOScriptManifest> defined !");
		}

		//parse all node list
		for (Node metadataGTOScriptManifestNode : metadataGTOScriptManifestNodes) {
			//get <Metadata><GTOScriptManifest> attribute 'gtoScriptName'
			String gtoScriptName = getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptName");
			//get <Metadata><GTOScriptManifest> attribute 'gtoScriptVersion'
			String gtoScriptVersion = getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptVersion");
			//get <Metadata><GTOScriptManifest> attribute 'updateType' (optional)
			String updateTypeValue = getNodeAttribute(metadataGTOScriptManifestNode, "updateType");
			//get <Metadata><GTOScriptManifest> attribute 'auditScriptName' (optional)
			String auditScriptName = getNodeAttribute(metadataGTOScriptManifestNode, "auditScriptName");

			//check mandatory attribute
			if (gtoScriptName == null) throw new FenbezaException("attribute 'gtoScriptName' not present inside <Metadata><GTOScriptManifest> !");

			// Default when 'updateType' is absent; an explicit value overrides it.
			FenbezaUpdateType updateType = FenbezaUpdateType.PATCH;
			
			if (updateTypeValue != null) {
			//convert updateType value in FenbezaUpdateType
				updateType = FenbezaUpdateTypeHelper.getFenbezaUpdateType(updateTypeValue);
				// Unrecognised text is rejected rather than silently treated as PATCH.
				if (updateType == FenbezaUpdateType.UNKNOWN_UPDATE_TYPE) {
					throw new FenbezaException("attribute 'updateType' inside <Metadata><GTOScriptManifest> contains invalid value !");
				}
			}

			if (auditScriptName != null) {
				// An audit name needs an explicit non-PATCH 'updateType': absent (default PATCH)
				// and explicit PATCH are both refused.
				if (updateTypeValue == null) {
					throw new FenbezaException("'updateType' attribute must be present when 'auditScriptName' attribute is used !");
				}
				else if (updateType == FenbezaUpdateType.PATCH) {
					throw new FenbezaException("attribute 'auditScriptName' inside <Metadata><GTOScriptManifest> is only authorized for service 'updateType' !");
				}
			}
			
			//parse <Metadata><GTOScriptManifest><Description> (optional node)
			String gtoScriptDescription = extractScriptManifestDescription(metadataGTOScriptManifestNode);

			//parse <Metadata><GTOScriptManifest><SEOrigin> (mandatory node)
			IFenbeza_SEOrigin gtoScriptSEOrigin = extractScriptManifestSEOrigin(metadataGTOScriptManifestNode);

			//add data to fenbeza 
			IFenbeza_ScriptManifest scriptManifest = new Fenbeza_ScriptManifest(); 
			scriptManifest.setScriptName(gtoScriptName);
			scriptManifest.setScriptDescription(gtoScriptDescription);
			scriptManifest.setUpdateType(updateType);
			
			// 'gtoScriptVersion' is optional; when absent the manifest's version is left unset.
			if (gtoScriptVersion != null) {
				scriptManifest.setScriptVersion(gtoScriptVersion);
			}
			
			scriptManifest.setSEOrigin(gtoScriptSEOrigin);
			
			if (auditScriptName != null) {
				scriptManifest.setAuditScriptName(auditScriptName);
			}
			
			fenbeza.addScriptManifest(scriptManifest);
		}
	}
	
	
	/**
	 * Extract <GTOScript> node data
	 * @throws FenbezaException 
	 */
	private void extractFenbeza_GTOScript(IFenbeza fenbeza, List<Node> gtoScriptNodeList) throws FenbezaException {
		//parse <GTOScript> node
		logMessage(4, "Parsing <GTOScript> ...................");
		
		logMessage(3, "count <Metadata><GTOScript> = " + gtoScriptNodeList.size());
		
		
		for (Node gtoScriptNode: gtoScriptNodeList) {
			
			logMessage(3, "extracting data from <GTOScript> ...");
			//get <GTOScript> node 'name' attribute
			String scriptName = getNodeAttribute(gtoScriptNode, "name");
			if ( scriptName == null) throw new FenbezaFileFormatException("attribute 'name' not present inside <GTOScript> !");
			
			//get <GTOScript> node 'compression' attribute
			boolean isScriptCompressed = false;
			// An empty 'compression' value is treated like a missing one, so the script counts as
			// uncompressed.
			String compressionValue = getNodeAttribute(gtoScriptNode, "compression");
			//if compression attribute not present, we consider the default value (false)
			if (compressionValue!= null && !compressionValue.isEmpty()) {
				//convert compressionValue to boolean
				isScriptCompressed = convertStringToBoolean(compressionValue);
			}
			else {
				logMessage(3, "attribute 'compression' not present inside <GTOScript> => using default value");
			}
			
			//parse <GTOScript> node content (mandatory node)
			byte[] scriptContentByteArray = extractScriptContent(gtoScriptNode);
			
			//add data to fenbeza
			IFenbeza_Script script = new Fenbeza_Script();
			script.initScript(scriptName);
			script.setScriptContent(isScriptCompressed, scriptContentByteArray);
			fenbeza.addScript(script);
		}
	}
	
	/**
	 * Extract <Audit> node data
	 * @param fenbeza
	 * @param auditRootNode
	 * @throws FenbezaException
	 */
	private void extractFenbeza_Audit(IFenbeza fenbeza, Node auditRootNode)
	throws FenbezaException {
		//Parse <Audit> node
		logMessage(4, "Parsing <Audit> ...................");
		//Check <AuditScript> nodes
		List<Node> AuditScriptNodes = getNodesOnNodeList(auditRootNode.getChildNodes(), "AuditScript");
		
		if (AuditScriptNodes == null || AuditScriptNodes.size() == 0) {
			throw new FenbezaException("one or more <AuditScript> node must exist under <Audit> node");
		}
		
		for (Node auditScriptNode: AuditScriptNodes) {
			//extract fenbeza Audit script name 
			String auditScriptName=getNodeAttribute(auditScriptNode, "name");
			
			// Empty names are rejected here; duplicate names are caught later by
			// checkConsistencyOfFenbeza.
			if(auditScriptName == null || auditScriptName.isEmpty())
				throw new FenbezaException("'name' attribute on <AuditScript> must exist and must be unique");
			
			logMessage(4, "extracting data from '"+auditScriptName+"' audit script ...");
			//retrieves data content from <AuditScript> Node
			byte[] auditScriptContent = extractAuditScriptContent(auditScriptNode);
			
			// extractAuditScriptContent already rejects blank text, so this also catches a decode
			// that yields no bytes.
			if (auditScriptContent == null || auditScriptContent.length == 0) {
				throw new FenbezaException("<AuditScript> must contains data");
			}
			
			//get <AuditScript> node 'compression' attribute
			boolean isAuditScriptCompressed = false;
			String auditScriptCompressedValue = getNodeAttribute(auditScriptNode, "compression");
			
			//if compression attribute not present, we consider the default value (false)
			if (auditScriptCompressedValue!= null && !auditScriptCompressedValue.isEmpty()) {
				//convert compressionValue to boolean
				isAuditScriptCompressed = convertStringToBoolean(auditScriptCompressedValue);
			}
			else {
				logMessage(3, "attribute 'compression' not present inside <AuditScript> => using default value");
			}
			
			IFenbeza_AuditScript auditScript = new Fenbeza_AuditScript(auditScriptName);
			auditScript.setAuditScriptContent(isAuditScriptCompressed, auditScriptContent);
			fenbeza.addAuditScript(auditScript);
		}
		
		
	}
	
	/**
	 * Extract fenbeza description from <FenbeZa><Description>
	 */
	protected String extractDescription(Node node) throws FenbezaException {
		// check <Description> node
		logMessage(3, "Extracting <Description> ...");
		List<Node> descriptionNodes = getNodesOnNodeList(node.getChildNodes(), "Description");
		if (descriptionNodes == null || descriptionNodes.size() == 0) {
			throw new FenbezaException("<Description> is not defined !");
		}
		if (descriptionNodes.size() > 1) {
			throw new FenbezaException("<Description> must be uniqued !");
		}
		//get Fenbeza description 
		String description = descriptionNodes.get(0).getTextContent().trim();
		if (description == null) throw new FenbezaException("<Description> is not defined !");
		if (description.length() == 0) throw new FenbezaException("<Description> is empty !");
		logMessage(3, "<Description> --> "+description);
		return description;
	}

	
	/**
	 * Extract GTOScript description from <FenbeZa><Metadata><GTOScriptManifest><Description> node
	 */
	protected String extractScriptManifestDescription(Node node) throws FenbezaException {
		logMessage(3, "Extracting <Metadata><GTOScriptManifest><Description> ...");
		
		//check <Description> node
		List<Node> descriptionNodes = getNodesOnNodeList(node.getChildNodes(), "Description");
		String description = null;
		// Unlike the fenbeza description, this one is optional: null when the node is absent,
		// and possibly "" when present but blank.
		if (descriptionNodes == null || descriptionNodes.size() == 0) {
			//description is an optional node !	
			logMessage(3, "<Description> --> N/A");
		}
		else {
			if (descriptionNodes.size() > 1) {
				throw new FenbezaException("<Metadata><GTOScriptManifest><Description> must be uniqued !");
			}
			//get description string
			description = descriptionNodes.get(0).getTextContent().trim();
			logMessage(3, "<Description> --> "+description);
		}
		return description;
	}
		
	
	/**
	 * Extracts SE information from <SEOrigin> node
	 */
	protected IFenbeza_SEOrigin extractScriptManifestSEOrigin(Node node) throws FenbezaException {
		logMessage(2, "Extracting <Metadata><GTOScriptManifest><SEOrigin> ...");
		
		//check <SEOrigin> node
		List<Node> seOriginNodes = getNodesOnNodeList(node.getChildNodes(), "SEOrigin");
		if (seOriginNodes == null || seOriginNodes.size() == 0) {
			throw new FenbezaException("<Metadata><GTOScriptManifest><SEOrigin> is not defined !");
		}
		if (seOriginNodes.size() > 1) {
			throw new FenbezaException("<Metadata><GTOScriptManifest><SEOrigin> must be uniqued !");
		}
		//get platformId_FE attribute
		String platformId_FE = getNodeAttribute(seOriginNodes.get(0), "platformId_FE", null);
		if (platformId_FE == null) {
			throw new FenbezaException("'platformId_FE' attribute not present on <SEOrigin> Node !");
		}
		logMessage(3, "platformId_FE -> "+platformId_FE);
		//get patchVersion_FD attribute
		String patchVersion_FD = getNodeAttribute(seOriginNodes.get(0), "patchVersion_FD", null);
		if (patchVersion_FD == null) {
			throw new FenbezaException("'patchVersion_FD' attribute not present on <SEOrigin> Node !");
		}
		logMessage(3, "patchVersion_FD -> "+patchVersion_FD);
		//get customerId_FC attribute
		String customerId_FC = getNodeAttribute(seOriginNodes.get(0), "customerId_FC", null);
		// customerId_FC is optional and is stored as null when absent.
		logMessage(3, "customerId_FC -> "+(customerId_FC!=null?customerId_FC:"N/A"));
		//create SEOrigin Object
		IFenbeza_SEOrigin fenbezaSEOrigin = new Fenbeza_SEOrigin();
		fenbezaSEOrigin.setPatchVersion(patchVersion_FD);
		fenbezaSEOrigin.setPlatformId(platformId_FE);
		fenbezaSEOrigin.setCustomerId(customerId_FC);
		return fenbezaSEOrigin;
	}

	/**
	 * Get script content from node
	 * @param node Node from which we must retrieve <GTOScript> content
	 * @return script content
	 * @throws FenbezaException if node contains no script data or if system call component is not configured
	 */
	protected byte[] extractScriptContent(Node node) throws FenbezaException {
		logMessage(3, "Extracting script content from <GTOScript> ...");
		
		//get script content 
		String scriptContentAsString = node.getTextContent().trim();
		//check if string not empty
		if (scriptContentAsString.length() == 0) {
			throw new FenbezaException("<GTOScript> does not contains script data !");
		}
		
		// Checked after the emptiness test, so a blank <GTOScript> reports missing data even when
		// no system call is configured.
		if (_fenbezaSystemCall == null) throw new FenbezaException("FenbezaPatchSystemCall component not configured !");  
		
		//convert from base64 to byte array
		
		logMessage(3, "Script content (base64): '"+scriptContentAsString+"'");
		
		byte[] scriptContent = _fenbezaSystemCall.base64Decode(scriptContentAsString);
		
		//return binary script
		return scriptContent;
	}
	
	/**
	 * Get audit script content from node
	 * @param node Node from which we must retrieve <AuditScript> content
	 * @return audit script content
	 * @throws FenbezaException if node contains no script data or if system call component is not configured
	 */
	protected byte[] extractAuditScriptContent(Node node) throws FenbezaException {
		logMessage(3, "Extracting audit script content from <AuditScript> ...");
		
		//get script content 
		String auditScriptContentAsString = node.getTextContent().trim();
		
		//check if string not empty
		if (auditScriptContentAsString.length() == 0) {
			throw new FenbezaException("<AuditScript> does not contains script data !");
		}
		
		if (_fenbezaSystemCall == null) throw new FenbezaException("FenbezaPatchSystemCall component not configured !");  
		
		//convert from base64 to byte array
		
		logMessage(3, "Audit script content (base64): '"+auditScriptContentAsString+"'");
		
		//return binary script
		return _fenbezaSystemCall.base64Decode(auditScriptContentAsString);
	}
	
	
	/**
	 * Check if fenbeza structure is well-formed
	 * @param fenbeza
	 * @throws FenbezaException
	 */
	void checkConsistencyOfFenbeza(IFenbeza fenbeza) 
	throws FenbezaException {
		
		logMessage(4, "Check consistency of Fenbeza file loaded ...");
		
		IFenbeza_Header header = fenbeza.getHeader();
		
		List<IFenbeza_ScriptManifest> scriptManifestList = fenbeza.getScriptManifestList();
		
		List<IFenbeza_Script> scriptList = fenbeza.getScriptList();
		
		List<IFenbeza_AuditScript> auditScriptList = fenbeza.getAuditScriptList();
		
		//Control operation
		if (header == null)
				throw new FenbezaException("Fenbeza header is NULL");
		
		// At least one manifest is required; an empty list is refused here even though parsing
		// already demands one.
		if (scriptManifestList == null || scriptManifestList.isEmpty())
			throw new FenbezaException("Fenbeza script must contains one or more entries");
		
		if (scriptList == null) 
			throw new FenbezaException("Fenbeza script list is NULL");
		
		if (auditScriptList == null) 
			throw new FenbezaException("Fenbeza audit script list is NULL");
			
		// Checked after both null tests so the null messages take precedence.
		if (scriptList.isEmpty())
			throw new FenbezaException("Script list must contains at least one entry");
		
		// Only manifest-to-script references are checked; scripts that no manifest names are
		// accepted.
		for (IFenbeza_ScriptManifest scriptManifest : scriptManifestList) {
			
			String scriptName = scriptManifest.getScriptName();
			
			if (scriptName == null || scriptName.isEmpty())
				throw new FenbezaException("Script must have a name");
			
			//fenbeza control
			if (!isScriptExist(scriptName, scriptList))
				throw new FenbezaException("Script '"+scriptName+"' not exist");
			
			// Only SERVICE manifests must name an existing audit script; other types are not
			// checked for one.
			if (scriptManifest.getUpdateType() == FenbezaUpdateType.SERVICE) {
				String auditScriptName= scriptManifest.getAuditScriptName();
				
				if (auditScriptName == null || auditScriptName.isEmpty())  {
					throw new FenbezaException("Script '"+scriptName+"' do not define an AuditScript");
				}
				
				if (!isAuditScriptExist(auditScriptName, auditScriptList)) {
					throw new FenbezaException("AuditScript '"+auditScriptName+"' not exist");
				}
			}
				
			IFenbeza_SEOrigin seOrigin = scriptManifest.getSEOrigin();
			
			if (seOrigin == null) {				
				throw new FenbezaException("SEOrigin is missing for script '"+scriptName+"'");
			}
			
			String patchVersion = seOrigin.getPatchVersion();
			String platformId = seOrigin.getPlatformId();
			
			// Parsing only rejected missing attributes, so empty patch version and platform id are
			// refused here.
			if (patchVersion == null || patchVersion.isEmpty()) 
				throw new FenbezaException("PatchVersion is missing for script '"+scriptName+"'");
			
			if (platformId == null || platformId.isEmpty())
				throw new FenbezaException("PlatformId is missing for script '"+scriptName+"'");
		}
		
		// Duplicate script names are detected only after the manifest loop, so a manifest naming a
		// duplicated script first passes the existence test.
		List<String> scriptNameList = new ArrayList<String>();
		//check that each script name appears only once
		for (IFenbeza_Script script: scriptList) {
			String scriptName = script.getScriptName();

			//check script name must be unique
			if (scriptNameList.contains(scriptName)) {
				throw new FenbezaException ("Script with name '"+scriptName+"' must be unique");
			}
			
			scriptNameList.add(scriptName);
		}
		
		// The same uniqueness rule applies to audit scripts; with no <Audit> the list holds no
		// entries and nothing is checked.
		List<String> auditScriptNameList = new ArrayList<String>();
		//check that each audit script name appears only once
		for (IFenbeza_AuditScript auditScript: auditScriptList) {
			String auditScriptName = auditScript.getAuditScriptName();

			//check script name must be unique
			if (auditScriptNameList.contains(auditScriptName)) {
				throw new FenbezaException ("AuditScript with name '"+auditScriptName+"' must be unique");
			}
			
			auditScriptNameList.add(auditScriptName);
		}
		
		logMessage(4, "Check terminated successfully");
		
	}

	private boolean isScriptExist(String scriptName, List<IFenbeza_Script> scriptList) {
		
		boolean isExist=false;
		
		for (IFenbeza_Script script: scriptList) {
			// Exact, case-sensitive match; names are non-null because parsing rejects scripts
			// without 'name'.
			if (script.getScriptName().contentEquals(scriptName)) {
				isExist=true;
				break;
			}
		}
		
		return isExist;
		
	}
	
	private boolean isAuditScriptExist(String auditScriptName, List<IFenbeza_AuditScript> auditScriptList) {
		
		boolean isExist=false;
		
		for (IFenbeza_AuditScript auditscript: auditScriptList) {
			// Audit names are non-null and non-empty here because extractFenbeza_Audit rejects
			// them otherwise.
			if (auditscript.getAuditScriptName().contentEquals(auditScriptName)) {
				isExist=true;
				break;
			}
		}
		
		return isExist;
		
	}
	
	/**
	 * Priority values pass through unchanged; the parser uses 2, 3 and 4.
	 */
	protected void logMessage(int priority, String msg) {
		IFenbezaLogger logger = _fenbezaLogger;
		if (logger != null) {
			logger.write(priority, msg);
		}
	}
}
