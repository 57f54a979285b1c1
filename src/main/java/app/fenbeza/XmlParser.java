package app.fenbeza;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlParser
{
    /**
     * Get an attribute from a Node.
     *
     * @param node                  XML node
     * @param attributeName         Attribute name
     * @return                      Value of the attribute or null.
     */
    public String getAttribute(Node node, String attributeName)
    {
        // A null node or name yields null instead of throwing, so callers handle every kind of
        // absence the same way.
        if ((node == null) || (attributeName == null))
        {
            return null;
        }

        // Non-element nodes report no attributes, so this return also keeps them away from the
        // Element cast below.
        if (!node.hasAttributes())
        {
            return null;
        }

        Element e = (Element)node;

        // DOM getAttribute gives an empty string for a missing attribute, so presence is tested
        // first to return null instead.
        if (e.hasAttribute(attributeName))
        {
            return e.getAttribute(attributeName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Get an attribute from a Node.
     *
     * @param node                  XML node
     * @param attributeName         Attribute name
     * @param defaultValue          Value to return if attribute not present
     * @return                      Value of the attribute or the default value.
     */
    public String getAttributeOrDefault(Node node, String attributeName, String defaultValue)
    {
        // The default applies only when the attribute is absent; a present but empty value is
        // returned as is.
        String v = getAttribute(node, attributeName);
        return v == null ? defaultValue : v;
    }

    /**
     * Get child node from a parent node by name.
     *
     * @param nodes                 The children list
     * @param childName             The searched child name
     * @return                      The list of node matching criteria
     */
    public List<Node> getChildrenByName(NodeList nodes, String childName)
    {
        List<Node> list = new ArrayList<>();
        int count = nodes.getLength();

        for (int i = 0; i < count; i++)
        {
            Node n = nodes.item(i);

            // Only direct element children with an exact, case-sensitive name match are kept.
            // Text, comments and deeper descendants are skipped. The result is empty, never null,
            // when nothing matches.
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                if (n.getNodeName().equals(childName))
                {
                    list.add(n);
                }
            }
        }

        return list;
    }

}
