package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers shared by the patch script loader and the readers of each script format.
 */
public abstract class AbstractESIMPatcherXMLScriptFormat
{
	/**
	 * Builds the script from the parsed document. Each format reader overrides it; the loader only
	 * detects the format, so it handles none.
	 */
	public ESIMPatchScript extractScript( ILogPatcher logPatcher, Document document ) throws ESIMPatchScriptException, IOException, ParserConfigurationException
	{
		throw new ESIMXMLPatchScriptUnsupportedFileFormatException( "XML script format not supported !" );
	}

	/**
	 * Element nodes of the list named nodeNameFilter (exact, case-sensitive), in document order.
	 */
	protected List<Node> getNodesOnNodeList( final NodeList nodeList, final String nodeNameFilter )
	{
		final List<Node> nodes = new ArrayList<Node>();
		for( Node node : getNodesElementOnNodeList( nodeList ) )
		{
			if( node.getNodeName().equals( nodeNameFilter ) )
			{
				nodes.add( node );
			}
		}
		return nodes;
	}

	/**
	 * All element nodes of the list, in document order (text and comments are skipped).
	 */
	protected List<Node> getNodesElementOnNodeList( final NodeList nodeList )
	{
		final List<Node> nodes = new ArrayList<Node>();
		for( int iNode = 0; iNode < nodeList.getLength(); iNode++ )
		{
			final Node nodeItem = nodeList.item( iNode );
			if( nodeItem.getNodeType() == Node.ELEMENT_NODE )
			{
				nodes.add( nodeItem );
			}
		}
		return nodes;
	}

	protected String getNodeAttribute( final Node node, final String attributeName, final String defaultValue )
	{
		final String attributeValue = getNodeAttribute( node, attributeName );
		return attributeValue != null ? attributeValue : defaultValue;
	}

	/**
	 * The attribute value, or null when the node is not an element or has no such attribute.
	 */
	protected String getNodeAttribute( final Node node, final String attributeName )
	{
		if( node instanceof Element && attributeName != null && ((Element) node).hasAttribute( attributeName ) )
		{
			return ((Element) node).getAttribute( attributeName );
		}
		return null;
	}
}
