package com.welrotec.handsetdev.se.auditscript;

import com.welrotec.handsetdev.se.core.ILogPatcher;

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

/**
 * Parses an XML audit script into an AuditScript. The root must be <AuditScript> with a supported
 * format attribute and at least one command. Any structural problem aborts the load, so a partly
 * filled script is never returned.
 */
public class AuditScriptLoader {
	private ILogPatcher      _logPatcher    = null;

	public AuditScriptLoader(ILogPatcher logPatcher) {
		_logPatcher = logPatcher;
	}

	public AuditScript loadXMLAuditScript(InputStream inputStreamXML) throws AuditScriptException {

		if (inputStreamXML == null) {
			throw new AuditScriptException("InputStream for loading Audit Script is NULL");
		}
		AuditScript auditScript = new AuditScript();
		auditScript.setLogPatcher(_logPatcher);

		// Loading xml audit script
		logMessage(4, "Initialize XML components");
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities; parsers without these features are used as they are
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				printExceptionStackTrace(e);
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			logMessage(4, "Loading XML audit script ...");
			Document doc = dBuilder.parse(inputStreamXML);

			// Format errors raised below are rethrown with a prefix, e.g. "Unable to load XML
			// audit script : Incorrect XML element root name !".
			try {

				// Get script root element
				Element xmlRootElement = doc.getDocumentElement();
				logMessage(3, "XML root element:" + xmlRootElement.getNodeName());

				// check on the root node
				if (xmlRootElement.getTagName().compareTo("AuditScript") != 0) {
					throw new AuditScriptFormatException("Incorrect XML element root name !");
				}

				// Searching for XML Audit script file format
				// Audit script format is mandatory
				AuditScriptFileFormat auditScriptFileFormat = extractAuditScriptFileFormat(xmlRootElement);
				logMessage(4, "XML Audit Script Format used : " + auditScriptFileFormat);
				// A missing format attribute also ends here, because extractAuditScriptFileFormat
				// returns UNKNOWN_FORMAT for it.
				if (auditScriptFileFormat == AuditScriptFileFormat.UNKNOWN_FORMAT) {
					throw new AuditScriptFormatException("Unknown or unsupported XML Audit script format !");
				}
				auditScript.setAuditScriptFileFormat(auditScriptFileFormat);

				// Extracting the Audit script description
				String auditScriptDescription = extractAuditScriptDescription(xmlRootElement);
				// The description is optional; when it is absent the setter is not called.
				if (auditScriptDescription != null) {
					auditScript.setAuditScriptDescription(auditScriptDescription);
				}

				// FORMAT 1.0 processing
				if (auditScriptFileFormat == AuditScriptFileFormat.FORMAT_1_0) {

					// Extracting the audit script commands
					List<IAuditScriptCommand> auditScriptCommandList = extractAuditScriptCommands(xmlRootElement);
					// This is empty when the root has no child elements; text and comments alone
					// do not count as commands.
					if (auditScriptCommandList.isEmpty()) {
						throw new AuditScriptFormatException(
								"One or more audit script command must be present on the Audit script");
					}
					auditScript.setAuditScriptCommandList(auditScriptCommandList);
				} else {
					// Other XML Audit script formats are not supported
					throw new AuditScriptFormatException("unsupported XML Audit script format !");
				}

				// Audit script format exceptions handling
			} catch (AuditScriptFormatException e) {
				printExceptionStackTrace(e);
				throw new AuditScriptFormatException("Unable to load XML audit script : " + e.getMessage());
			}

			// XML load exceptions handling
		} catch (ParserConfigurationException e) {
			printExceptionStackTrace(e);
			logMessage(5, "Unable to load XML audit script (ParserConfigurationException) : " + e.getMessage());
			// Parser configuration and SAX errors are reported as format errors; only IOException
			// stays a plain AuditScriptException.
			throw new AuditScriptFormatException("Unable to load XML audit script (ParserConfigurationException)", e);
		} catch (IOException e) {
			printExceptionStackTrace(e);
			logMessage(5, "Unable to load XML audit script (IOException) : " + e.getMessage());
			throw new AuditScriptException("Unable to load XML audit script (IOException)", e);
		} catch (SAXException e) {
			printExceptionStackTrace(e);
			logMessage(5, "Unable to load XML audit script (SAXException) : " + e.getMessage());
			throw new AuditScriptFormatException("Unable to load XML audit script (SAXException)", e);
		}

		return auditScript;
	}

	// **************************************************************************
	// Private methods
	// **************************************************************************

	/**
	 * Extract the XML Audit script format the XML file
	 * 
	 * @param xmlRootElement
	 * @return
	 */
	private AuditScriptFileFormat extractAuditScriptFileFormat(Element xmlRootElement) {

		AuditScriptFileFormat auditScriptFileFormat = AuditScriptFileFormat.UNKNOWN_FORMAT;
		// The raw attribute text goes to the helper; mapping it to a format is left to
		// AuditScriptFileFormatHelper.
		String xmlFileFormat = getNodeAttribute(xmlRootElement, "format");
		logMessage(4, "XML Audit script Format:" + (xmlFileFormat != null ? xmlFileFormat : "null"));
		if (xmlFileFormat != null) {
			auditScriptFileFormat = AuditScriptFileFormatHelper.getAuditScriptFileFormat(xmlFileFormat);
		}

		return auditScriptFileFormat;
	}

	/**
	 * Extract the XML Audit Script description
	 * 
	 * @param xmlRootElement
	 * @return
	 */
	private String extractAuditScriptDescription(Element xmlRootElement) {

		// Returns null when the attribute is absent, and an empty string when it is present but
		// empty.
		String auditScriptDescription = getNodeAttribute(xmlRootElement, "description");
		logMessage(4, "XML Audit script description:" + (auditScriptDescription != null ? auditScriptDescription : "null"));

		return auditScriptDescription;
	}

	/**
	 * Extract the audit script commands
	 * 
	 * @param xmlRootElement
	 * @return
	 * @throws AuditScriptFormatException
	 */
	private List<IAuditScriptCommand> extractAuditScriptCommands(Element xmlRootElement) throws AuditScriptFormatException {

		// Commands keep document order, and any unknown child element makes the whole load fail.
		List<IAuditScriptCommand> auditScriptCommandList = new ArrayList<IAuditScriptCommand>();
		// Get root element child nodes
		NodeList initChildsNodeList = xmlRootElement.getChildNodes();
		// Filtering the nodes in order to extract the Element Type nodes
		List<Node> commandNodeList = getNodesElementOnNodeList(initChildsNodeList);
		if (_logPatcher != null) _logPatcher.writeInfo("Parsing AuditScript node ...");
		for (Node commandNode : commandNodeList) {

			if (_logPatcher != null) _logPatcher.writeDebug("Audit script command => " + commandNode.getNodeName());

			// Names are matched exactly, so a prefixed name such as "x:open" falls to the default
			// case.
			switch (commandNode.getNodeName()) {
			case "open":
				if (_logPatcher != null) _logPatcher.writeInfo("Managing Audit script <open> command ...");
				AuditScriptCommandOpen auditScriptCommandOpen = new AuditScriptCommandOpen();

				// AID
				String aid = getUniqueNodeValue(commandNode, "aid");
				// Only the space character is removed, e.g. "A0 00 00 01" gives "A0000001"; tabs
				// and newlines are kept.
				aid = aid.replace(" ", ""); // remove spaces
				if (_logPatcher != null) _logPatcher.writeInfo("<open> <aid> :" + aid);
				auditScriptCommandOpen.setAID(aid);

				// Expected response
				String expectedResponse = getUniqueNodeValue(commandNode, "receive");
				// An empty <receive/> gives "" rather than an error.
				expectedResponse = expectedResponse.replace(" ", ""); // remove
																		// spaces
				if (_logPatcher != null) _logPatcher.writeInfo("<open> <receive> :" + expectedResponse);
				auditScriptCommandOpen.setExpectedResponse(expectedResponse);

				// Adding the command open to the list
				auditScriptCommandList.add(auditScriptCommandOpen);
				break;

			case "transmit":

				if (_logPatcher != null) _logPatcher.writeInfo("Managing Audit script <transmit> command ...");
				AuditScriptCommandTransmit auditScriptCommandTransmit = new AuditScriptCommandTransmit();

				// APDU to send
				String apduToSend = getUniqueNodeValue(commandNode, "send");
				apduToSend = apduToSend.replace(" ", ""); // remove spaces
				if (_logPatcher != null) _logPatcher.writeInfo("<transmit> <send> :" + apduToSend);
				auditScriptCommandTransmit.setApduToSend(apduToSend);

				// Expected APDU response
				String expectedApduResponse = getUniqueNodeValue(commandNode, "receive");
				expectedApduResponse = expectedApduResponse.replace(" ", "");
				if (_logPatcher != null) _logPatcher.writeInfo("<transmit> <receive> :" + expectedApduResponse);
				auditScriptCommandTransmit.setExpectedApduResponse(expectedApduResponse);

				// Adding the command transmit to the list
				auditScriptCommandList.add(auditScriptCommandTransmit);
				break;

			default:
				throw new AuditScriptFormatException("Audit script <" + commandNode.getNodeName() + "> command not supported !");

			}

		}
		return auditScriptCommandList;
	}

	// **************************************************************************
	// Protected methods
	// **************************************************************************

	/**
	 * 
	 * @param node
	 *            must be of ElementType
	 * @param attributeName
	 * @return
	 */
	protected String getNodeAttribute(Node node, String attributeName) {

		// The cast is reached only when hasAttributes() is true, which in DOM holds only for
		// elements.
		String attributeValue = null;
		if ((node != null) && (attributeName != null)) {
			if (node.hasAttributes()) {
				Element element = (Element) node;
				if (element.hasAttribute(attributeName)) {
					attributeValue = ((Element) node).getAttribute(attributeName);
				}
			}
		}
		return attributeValue;
	}

	/**
	 * Get nodes "element" on the node list passed parameter
	 * 
	 * @param nodeList
	 * @return
	 */
	protected List<Node> getNodesElementOnNodeList(NodeList nodeList) {

		List<Node> nodes = new ArrayList<Node>();

		// Filtering the Element nodes in order to extract the Element Type
		// nodes only
		int countNodes = nodeList.getLength();
		// Keeps element children in document order and drops text, comments and processing
		// instructions.
		for (int iNode = 0; iNode < countNodes; iNode++) {
			Node nodeItem = nodeList.item(iNode);
			if (nodeItem.getNodeType() == Node.ELEMENT_NODE) {
				nodes.add(nodeItem);
			}
		}
		return nodes;
	}

	/**
	 * Check if a single node exist on the command script node and return its
	 * text content
	 * 
	 * @param node
	 * @param nodeName
	 * @return
	 * @throws AuditScriptFormatException
	 */
	String getUniqueNodeValue(Node node, String nodeName) throws AuditScriptFormatException {

		// Does the requested node exist on this node ?
		List<Node> aidNodeList = getNodesOnNodeList(node.getChildNodes(), nodeName);
		if (aidNodeList.isEmpty()) {
			throw new AuditScriptFormatException("node '" + nodeName + "' is missing");
		} else if (aidNodeList.size() > 1) {
			throw new AuditScriptFormatException("node '" + nodeName + "' must be unique");
		}
		// getTextContent joins all descendant text, so <aid>A0<x>00</x></aid> yields "A000".
		return aidNodeList.get(0).getTextContent();
	}

	/**
	 * Get nodes on the node list passed as parameter
	 * 
	 * @param nodeList
	 * @return
	 */
	protected List<Node> getNodesOnNodeList(NodeList nodeList, String nodeNameFilter) {
		List<Node> nodes = new ArrayList<Node>();
		int countNodes = nodeList.getLength();
		for (int iNode = 0; iNode < countNodes; iNode++) {

			Node nodeItem = nodeList.item(iNode);
			if (nodeItem.getNodeType() == Node.ELEMENT_NODE) {
				if (nodeItem.getNodeName().equals(nodeNameFilter)) {
					nodes.add(nodeItem);
				}
			}
		}
		return nodes;
	}

	// **************************************************************************
	// Logger methods
	// **************************************************************************
	
	private void printExceptionStackTrace(Exception ex) {
	}

	/**
	 * With no log patcher, logging does nothing. Priorities pass through unchanged: 3 is debug and
	 * 5 is warning, as in AbstractSEMedia.
	 */
	private void logMessage(int messageState, String message) {

		if (_logPatcher != null) {
			_logPatcher.write(messageState, message);
		}
	}
}
