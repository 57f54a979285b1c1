/*
 * Builds a FenbezaPatch from a parsed XML DOM by checking the document's structure and copying its
 * values into patch, script, metadata and signature objects. extractScript needs exactly one
 * FenbeZa node and one CustomerSignature node among the root's child nodes. It then creates and
 * inits the patch, and fills it through updateFenbezaPart and updateCustomerSignaturePart.
 * updateFenbezaPart turns each Metadata GTOScriptManifest into a script keyed by name. It then
 * matches every GTOScript element to one of those scripts by name, attaches the element's
 * base64-decoded content and adds the script to the patch. A decoder must be set through
 * setFenbezaPatchSystemCall before extraction.
 */
package com.welrotec.handsetdev.se.fenbeza;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FenbezaPatchFileFormat1X extends AbstractFenbezaPatchXmlFileFormat {

	/**
	 * Replaced on each extractScript call and read by logMessage; while it is null, log messages
	 * are dropped.
	 */
	private IFenbezaLogger _fenbezaLogger = null;
	/**
	 * Supplies base64Decode for script content; extractScriptContent throws if this was never set.
	 */
	private IFenbezaPatchSystemCall _fenbezaPatchSystemCall = null;

	public void setFenbezaPatchSystemCall(IFenbezaPatchSystemCall fenbezaPatchSystemCall) {
		_fenbezaPatchSystemCall = fenbezaPatchSystemCall;
	}

	/**
	 * Both node counts are checked before any patch object is built, so a file missing
	 * CustomerSignature fails before any scripts are parsed. The returned patch carries the format
	 * and version exactly as passed in.
	 */
	public IFenbezaPatch extractScript(IFenbezaLogger fenbezaLogger, Document xmlDocument, FenbezaPatchFileFormat fenbezaPatchFileFormat, String fenbezaPatchFileVersion)
			throws FenbezaPatchException {
		_fenbezaLogger = fenbezaLogger;

		//
		// XML root node
		//
		logMessage(4, "Parsing XML patch ...");
		Element xmlRootElement = xmlDocument.getDocumentElement();
		logMessage(4, "XML root element:" + xmlRootElement.getNodeName());

		NodeList xmlRootNode = xmlRootElement.getChildNodes();
		List<Node> FenbeZaNodes = getNodesOnNodeList(xmlRootNode, "FenbeZa");
		List<Node> CustomerSignatureNodes = getNodesOnNodeList(xmlRootNode, "CustomerSignature");
		logMessage(4, "count <FenbeZa> node = " + (FenbeZaNodes != null ? FenbeZaNodes.size() : "N/A"));
		logMessage(4, "count <CustomerSignature> node = " + (CustomerSignatureNodes != null ? CustomerSignatureNodes.size() : "N/A"));
		if (FenbeZaNodes == null || FenbeZaNodes.size() < 1) {
			throw new FenbezaPatchFileFormatException("<FenbeZa> node not defined !");
		}
		if (FenbeZaNodes.size() > 1) {
			throw new FenbezaPatchFileFormatException("<FenbeZa> node must be unique !");
		}
		if (CustomerSignatureNodes == null || CustomerSignatureNodes.size() < 1) {
			throw new FenbezaPatchFileFormatException("<CustomerSignature> node not defined !");
		}
		if (CustomerSignatureNodes.size() > 1) {
			throw new FenbezaPatchFileFormatException("<CustomerSignature> node must be unique !");
		}

		logMessage(4, "Creating FenbezaPach object ...");
		// init has to run before updateFenbezaPart, because addScript needs the script list that
		// init creates.
		IFenbezaPatch fenbezaPach = new FenbezaPatch(_fenbezaLogger);
		fenbezaPach.init(fenbezaPatchFileFormat, fenbezaPatchFileVersion);

		// Update Fenbeza (script + description) part
		updateFenbezaPart(fenbezaPach, FenbeZaNodes.get(0));

		// Update Customer signature part
		updateCustomerSignaturePart(fenbezaPach, CustomerSignatureNodes.get(0));

		return fenbezaPach;
	}

	private void updateFenbezaPart(IFenbezaPatch fenbezaPach, Node fenbezaNode) throws FenbezaPatchException {
		logMessage(4, "updateFenbezaPart() ...");

		// Rejects a node that is not an element or whose name is not exactly FenbeZa; the match is
		// case-sensitive.
		if (fenbezaNode.getNodeType() != Node.ELEMENT_NODE || fenbezaNode.getNodeName().equals("FenbeZa") == false) {
			throw new FenbezaPatchFileFormatException("Incorrect <FenbeZa> Node !");
		}

		//
		// Get description (check uniqueness) and its value
		//
		String description = extractDescription(fenbezaNode);
		// setDescription throws if a description already exists, so this must stay the only call
		// on the fresh patch.
		fenbezaPach.setDescription(description);

		//
		// Extract Metadata part
		//
		List<Node> MetadataNodes = getNodesOnNodeList(fenbezaNode.getChildNodes(), "Metadata");
		if (MetadataNodes == null || MetadataNodes.size() == 0) {
			throw new FenbezaPatchFileFormatException("<Metadata> is not defined !");
		}
		if (MetadataNodes.size() > 1) {
			throw new FenbezaPatchFileFormatException("<Metadata> must be uniqued !");
		}
		logMessage(4, "Parsing <Metadata> ...................");

		//
		// Parsing <Metadata><GTOScriptManifest>
		//
		List<Node> metadataGTOScriptManifestNodes = getNodesOnNodeList(MetadataNodes.get(0).getChildNodes(), "GTOScriptManifest");
		if (metadataGTOScriptManifestNodes == null || metadataGTOScriptManifestNodes.size() == 0) {
			throw new FenbezaPatchFileFormatException("No <Metadata><GTOScriptManifest> defined !");
		}
		// Maps each gtoScriptName to the script built from its manifest. An entry is removed when
		// a GTOScript element claims it, so a name cannot be claimed twice.
		Map<String, IFenbezaPatchScript> FenbezaPatchScriptDictionary = new HashMap<String, IFenbezaPatchScript>();
		for (Node metadataGTOScriptManifestNode : metadataGTOScriptManifestNodes) {
			String gtoScriptName = getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptName");
			String gtoScriptVersion = getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptVersion");
			if (gtoScriptName == null) {
				throw new FenbezaPatchFileFormatException("attribute 'gtoScriptName' not present inside <Metadata><GTOScriptManifest> !");
			}
			if (gtoScriptVersion == null) {
				throw new FenbezaPatchFileFormatException("attribute 'gtoScriptVersion' not present inside <Metadata><GTOScriptManifest> !");
			}
			//
			// Extract <Metadata><GTOScriptManifest><Description>
			//
			String gtoScriptDescription = extractScriptManifestDescription(metadataGTOScriptManifestNode);

			//
			// Extract <Metadata><GTOScriptManifest><SEVersionOrigin>
			//
			String gtoScriptSEVersionOrigin = extractScriptManifestSEVersionOrigin(metadataGTOScriptManifestNode);

			//
			// Create Script and minimal metadata
			//
			IFenbezaPatchScript fenbezaPatchScript = new FenbezaPatchScript();
			// The manifest supplies only the name, version, description and SE origin version. The
			// script content is attached later, from the GTOScript element with the same name.
			fenbezaPatchScript.initScript(gtoScriptName);

			// Metadata
			IFenbezaPatchScriptMetadata fenbezaPatchScriptMetadata = new FenbezaPatchScriptMetadata();
			fenbezaPatchScriptMetadata.setScriptVersion(gtoScriptVersion);
			fenbezaPatchScriptMetadata.setScriptDescription(gtoScriptDescription);

			// SE Origin
			IFenbezaPatchSEOrigin patchSEOrigin = new FenbezaPatchSEOrigin();
			patchSEOrigin.setPatchVersion(gtoScriptSEVersionOrigin);
			fenbezaPatchScriptMetadata.setSEOrigin(patchSEOrigin);

			fenbezaPatchScript.setScriptMetadata(fenbezaPatchScriptMetadata);

			//
			// Store script on the dictionary
			//
			if (FenbezaPatchScriptDictionary.containsKey(gtoScriptName) == true) {
				throw new FenbezaPatchException("Script '" + gtoScriptName + "' found more than one time on <Metadata> part");
			}
			logMessage(4, "Adding script '" + gtoScriptName + "' ...");
			FenbezaPatchScriptDictionary.put(gtoScriptName, fenbezaPatchScript);
		}

		logMessage(4, "count of script described on <Metadata> = " + FenbezaPatchScriptDictionary.size());

		//
		// Parsing <GTOScript>
		//
		logMessage(4, "Parsing <GTOScript> ...................");
		List<Node> GTOScriptNodes = getNodesOnNodeList(fenbezaNode.getChildNodes(), "GTOScript");
		if (GTOScriptNodes == null || GTOScriptNodes.size() == 0) {
			throw new FenbezaPatchFileFormatException("No <Metadata><GTOScript> defined !");
		}
		logMessage(4, "count <Metadata><GTOScript> = " + GTOScriptNodes.size());
		// Equal counts alone do not prove that the names match; the per-name lookup below does
		// that. For example, manifests A and B with GTOScripts A and A pass this check. The second
		// A then fails the lookup, because the first A removed that entry.
		if (GTOScriptNodes.size() != FenbezaPatchScriptDictionary.size()) {
			throw new FenbezaPatchFileFormatException("count of script inside <Metadata><GTOScriptManifest> and <Metadata><GTOScript> is not equal !");
		}

		for (Node GTOScriptNode : GTOScriptNodes) {
			logMessage(4, "extracting data from <GTOScript> ...");

			//
			// Check script name Attribute
			//
			String scriptName = getNodeAttribute(GTOScriptNode, "name");
			if (scriptName == null) {
				throw new FenbezaPatchFileFormatException("attribute 'name' not present inside <GTOScript> !");
			}
			if (FenbezaPatchScriptDictionary.containsKey(scriptName) == false) {
				throw new FenbezaPatchFileFormatException("Script '" + scriptName + "' present inside <GTOScript> not present on <Metadata> !");
			}
			logMessage(4, "Updating '" + scriptName + "' ...");
			IFenbezaPatchScript currentScript = FenbezaPatchScriptDictionary.get(scriptName);

			//
			// Check updateType = Patch
			//
			String scriptUpdateType = getNodeAttribute(GTOScriptNode, "updateType");
			if (scriptUpdateType == null) {
				throw new FenbezaPatchFileFormatException("attribute 'updateType' not present inside <GTOScript> !");
			}
			// Case and surrounding spaces are ignored, so ' Patch ' is accepted and 'full' is
			// rejected.
			if (scriptUpdateType.toLowerCase().trim().compareTo("patch") != 0) {
				throw new FenbezaPatchFileFormatException("Only 'updateType'='patch' is supported !");
			}

			//
			// Compression check
			//
			String scriptCompression = getNodeAttribute(GTOScriptNode, "compression");
			if (scriptCompression == null) {
				throw new FenbezaPatchFileFormatException("attribute 'compression' not present inside <GTOScript> !");
			}
			// Accepts true, false, yes or no in any case; any other value throws
			// FenbezaPatchException.
			boolean isScriptCompressed = convertStringToBoolean(scriptCompression);

			//
			// Extract GTOScript binary from <GTOScript>
			//
			byte[] scriptContent = extractScriptContent(GTOScriptNode);

			// Import data as Patch
			currentScript.setScriptContent(ScriptType.PATCH, isScriptCompressed, scriptContent);

			//
			// Add script to the Fenbeza
			//
			FenbezaPatchScriptDictionary.remove(scriptName);
			// Scripts are added to the patch in GTOScript order, not manifest order.
			fenbezaPach.addScript(currentScript);
		}

		if (FenbezaPatchScriptDictionary.size() > 0) {
			throw new FenbezaPatchFileFormatException("One or more script present inside <GTOScript> not present on <Metadata> !");
		}
	}

	/**
	 * Requires exactly one Description child with non-blank text and returns it trimmed. For
	 * example, '  Fix  ' gives 'Fix', while text made only of whitespace throws as empty.
	 */
	private String extractDescription(Node node) throws FenbezaPatchException {
		logMessage(4, "Extracting <Description> ...");
		List<Node> descriptionNodes = getNodesOnNodeList(node.getChildNodes(), "Description");
		if (descriptionNodes == null || descriptionNodes.size() == 0) {
			throw new FenbezaPatchFileFormatException("<Description> is not defined !");
		}
		if (descriptionNodes.size() > 1) {
			throw new FenbezaPatchFileFormatException("<Description> must be uniqued !");
		}

		// Get description value
		String description = descriptionNodes.get(0).getTextContent().trim();
		if (description == null) {
			throw new FenbezaPatchFileFormatException("<Description> is not defined !");

		}
		if (description.length() == 0) {
			throw new FenbezaPatchFileFormatException("<Description> is empty !");
		}

		logMessage(4, "<Description> --> " + description);
		return description;
	}

	/**
	 * Applies the same rules as extractDescription to a GTOScriptManifest's Description, but with
	 * manifest-specific error messages.
	 */
	private String extractScriptManifestDescription(Node node) throws FenbezaPatchException {
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><Description> ...");
		List<Node> descriptionNodes = getNodesOnNodeList(node.getChildNodes(), "Description");
		if (descriptionNodes == null || descriptionNodes.size() == 0) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><Description> is not defined !");
		}
		if (descriptionNodes.size() > 1) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><Description> must be uniqued !");
		}

		// Get description value
		String description = descriptionNodes.get(0).getTextContent().trim();
		if (description == null) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><Description> is not defined !");

		}
		if (description.length() == 0) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><Description> is empty !");
		}

		logMessage(4, "<Description> --> " + description);
		return description;
	}

	/**
	 * Requires one SEVersionOrigin child with non-blank text and returns it trimmed; the value
	 * becomes the script's SE origin patch version.
	 */
	private String extractScriptManifestSEVersionOrigin(Node node) throws FenbezaPatchException {
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><SEVersionOrigin> ...");
		List<Node> seVersionOriginNodes = getNodesOnNodeList(node.getChildNodes(), "SEVersionOrigin");
		if (seVersionOriginNodes == null || seVersionOriginNodes.size() == 0) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> is not defined !");
		}
		if (seVersionOriginNodes.size() > 1) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> must be uniqued !");
		}

		// Get SE version origin value
		String seVersionOrigin = seVersionOriginNodes.get(0).getTextContent().trim();
		if (seVersionOrigin == null) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> is not defined !");

		}
		if (seVersionOrigin.length() == 0) {
			throw new FenbezaPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> is empty !");
		}

		logMessage(4, "<SEVersionOrigin> --> " + seVersionOrigin);
		return seVersionOrigin;
	}

	/**
	 * Takes the node's whole text content, which in DOM includes text from descendant nodes, trims
	 * it and decodes it as base64. Blank content throws before the decoder is checked.
	 */
	private byte[] extractScriptContent(Node node) throws FenbezaPatchException {
		logMessage(4, "Extracting script content from <GTOScript> ...");

		//
		// Check if text content
		//
		String scriptContentAsString = node.getTextContent().trim();
		if (scriptContentAsString == null || scriptContentAsString.length() == 0) {
			throw new FenbezaPatchFileFormatException("<GTOScript> does not contains script data !");
		}

		//
		// Check FenbezaPatchSystemCall Component
		//
		if (_fenbezaPatchSystemCall == null) {
			throw new FenbezaPatchFileFormatException("FenbezaPatchSystemCall component not configured !");
		}

		//
		// extracting/decoding data
		//
		logMessage(4, "Script content (base64): '" + scriptContentAsString + "'");

		return _fenbezaPatchSystemCall.base64Decode(scriptContentAsString);
	}

	/**
	 * Only the algo attribute is read from the node, so no signature data comes from the XML.
	 */
	private void updateCustomerSignaturePart(IFenbezaPatch fenbezaPach, Node customerSignatureNode) throws FenbezaPatchException {
		logMessage(4, "updateCustomerSignaturePart() ...");
		if (customerSignatureNode.getNodeType() != Node.ELEMENT_NODE || customerSignatureNode.getNodeName().equals("CustomerSignature") == false) {
			throw new FenbezaPatchFileFormatException("Incorrect <CustomerSignature> Node !");
		}

		//
		// get algo attribute
		//
		String algoAttribute = getNodeAttribute(customerSignatureNode, "algo", null);
		if (algoAttribute == null) {
			throw new FenbezaPatchFileFormatException("'algo' attribute not present on <CustomerSignature> Node !");
		}

		//
		// Signature value is left empty
		//
		String signatureContent = "";

		//
		// Store signature on the fenbezaPatch
		//
		IFenbezaPatchCustomerSignature fenbezaPatchCustomerSignature = new FenbezaPatchCustomerSignature();
		fenbezaPatchCustomerSignature.setSignature(algoAttribute, signatureContent);

		// setCustomerSignature throws if the patch already has a signature; the patch made in
		// extractScript has none, so this call succeeds.
		fenbezaPach.setCustomerSignature(fenbezaPatchCustomerSignature);
	}

	/**
	 * Trims and lower-cases the value before matching, so ' YES ' gives true and 'No' gives false.
	 * Any other string, including an empty one, throws.
	 */
	private boolean convertStringToBoolean(String value) throws FenbezaPatchException {
		boolean result;
		String normalizedValue = value.trim().toLowerCase();
		switch (normalizedValue) {
		case "true":
			result = true;
			break;
		case "false":
			result = false;
			break;
		case "yes":
			result = true;
			break;
		case "no":
			result = false;
			break;
		default:
			throw new FenbezaPatchException("Value '" + value + "' is not compliant with boolean type");
		}
		return result;
	}

	/**
	 * The priority goes to the logger unchanged; every call in this class passes 4.
	 */
	private void logMessage(int priority, String msg) {
		if (_fenbezaLogger != null) {
			_fenbezaLogger.write(priority, msg);
		}
	}

}
