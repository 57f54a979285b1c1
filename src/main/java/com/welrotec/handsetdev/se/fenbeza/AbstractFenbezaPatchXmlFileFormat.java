/*
 * Shared DOM helpers for the fenbeza patch XML formats. Subclasses use them to pick element
 * children by tag name, read attributes with a fallback value, and turn attribute text into
 * booleans, with bad text reported as a FenbezaException.
 */
package com.welrotec.handsetdev.se.fenbeza;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})

abstract class AbstractFenbezaPatchXmlFileFormat
{
    
    // Keeps only element nodes whose name matches exactly, in document order, so text, comment and
    // whitespace nodes drop out; an empty node list gives an empty result.
    protected List<Node> getNodesOnNodeList( final NodeList nodeList, final String nodeNameFilter)
    {
        final List<Node> nodes = new ArrayList<Node>();
        final int countNodes = nodeList.getLength();
        for( int iNode = 0; iNode < countNodes; iNode++)
        {
            final Node nodeItem = nodeList.item(iNode);
            if( nodeItem.getNodeType() == Node.ELEMENT_NODE && nodeItem.getNodeName().equals(nodeNameFilter))
            {
                nodes.add(nodeItem);
            }
        }
        return nodes;
    }

    protected String getNodeAttribute( final Node node, final String attributeName, final String defaultValue)
    {
        // A missing attribute, a null node or a null name all yield defaultValue.
        final String attributeValue = getNodeAttribute( node, attributeName);
        return attributeValue != null ? attributeValue : defaultValue;
    }

    protected String getNodeAttribute( final Node node, final String attributeName)
    {
        String attributeValue = null;
        // In DOM only element nodes carry attributes, so the hasAttributes check guards the cast
        // to Element below.
        if( node != null && attributeName != null && node.hasAttributes())
        {
            final Element element = (Element) node;
            if( element.hasAttribute( attributeName))
            {
                attributeValue = ((Element) node).getAttribute( attributeName);
            }
        }
        return attributeValue;
    }

    protected boolean convertStringToBoolean( final String value) throws FenbezaException
    {
        boolean booleanValue = false;
        // The value must not be null; case and surrounding spaces are ignored, so " Yes " becomes
        // "yes" and gives true.
        final String s = value.trim().toLowerCase(Locale.ENGLISH);
        switch (s)
        {
        case "yes":
        case "true":
            booleanValue = true;
            break;
        case "no":
        case "false":
            booleanValue = false;
            break;
        default:
            throw new FenbezaException( "Value '" + value + "' is not compliant with boolean type");
        }
        return booleanValue;
    }
}
//CHECKSTYLE:ON Javadoc
