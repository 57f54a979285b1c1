package app.fenbeza;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * XmlHelper
 *
 * This file contains functions used into FenbezaParser.java. These functions are
 * used only to get some informations from XML to help the patch parsing.
 * The current version of function is used for the fenbeza format 2.0
 *
 */
public abstract class XmlHelper
{
    /**
     *
     * This function gets XML attribute value.
     * regarding to an attribute_name inside an xml_node node.
     *
     * @param xml_node Used to get attribute value.
     * @param attribute_name Requested attribute.
     *
     * @return String Attribute_name value
     */
    public String getAttribute(Node xml_node, String attribute_name)
    {
        if (xml_node != null && attribute_name != null)
        {
            if (xml_node.hasAttributes())
            {
                // Only element nodes carry attributes in DOM, so this cast is reached only for
                // elements.
                Element attributes = (Element) xml_node;
                // Element.getAttribute gives "" for an absent attribute. This check keeps "absent"
                // (null) apart from "present but empty" ("").
                if (attributes.hasAttribute(attribute_name))
                {
                    return attributes.getAttribute(attribute_name);
                }
            }
        }
        // Null when the node or name is null, the node has no attributes, or the attribute is
        // missing.
        return null;
    }

    /**
     *
     * This function gets XML attribute value or the default value.
     * regarding to an attribute_name inside an xml_node node.
     * If nothing is found, we return the default_value.
     *
     * @param xml_node Used to get attribute value.
     * @param attribute_name Requested attribute.
     * @param default_value Return the default value if we do not have found anything.
     *
     * @return String Attribute_name value
     */
    public String getAttributeOrDefault(Node xml_node, String attribute_name, String default_value)
    {
        String value = getAttribute(xml_node, attribute_name);
        // The default replaces only a missing attribute. An empty value "" is returned as it is.
        if (value != null)
        {
            return value;
        }
        return default_value;
    }

    /**
     *
     * This function gets a list of child elements of xml_nodes that has xml_node_name name.
     *
     * @param xml_nodes Used to get child elements.
     * @param xml_node_name Requested child elements name.
     *
     * @return Result list of child nodes of xml_nodes regarding to xml_node_name value.
     */
    public List<Node> getChildElements(NodeList xml_nodes, String xml_node_name)
    {
        List<Node> result = new ArrayList<Node>();

        // Scans only the nodes in the given list, not their descendants. The name match is exact
        // and case-sensitive. No match gives an empty list, while a null list throws
        // NullPointerException.
        for (int i = 0, max = xml_nodes.getLength(); i < max; i++)
        {
            Node node = xml_nodes.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                if(node.getNodeName().equals(xml_node_name))
                {
                    result.add(node);
                }
            }
        }

        return result;
    }

    /**
     *
     * This function parses a string boolean value.
     *
     * @param value Value to parse.
     * @exception ParseException with a value is not complaint with boolean type
     *
     * @return Return a boolean according a string value.
     */
    public boolean parseBoolean(String value) throws ParseException
    {
        // Trimmed and lowercased with a fixed locale, so " YES " or "True" match whatever the
        // device locale is. A null value throws NullPointerException, not ParseException.
        switch (value.trim().toLowerCase(Locale.ENGLISH))
        {
            case "yes" :
            case "true" :
                return true;
            case "false" :
            case "no" :
                return false;
        }

        // Any other text, including an empty string, is rejected.
        throw new ParseException("Value '" + value + "' is not compliant with boolean type");
    }
}
