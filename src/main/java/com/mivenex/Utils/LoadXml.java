/*
 * Parses an XML asset into a TreeNode. load opens and parses the file, then hands the root element
 * to loadChild, which walks child elements recursively. "item" elements set key/value pairs on the
 * current node. "node" elements descend into the sub-node named by their subfix attribute. "array"
 * elements get numbered sub-nodes, and any other element is a transparent wrapper. Parser and I/O
 * errors are printed and reported as false.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadXml {
    /**
     * Returns true only if the asset opened and parsed. The root element's own name is not stored;
     * only its children are.
     */
    public boolean load(Context ctx, String path, TreeNode node) {
        boolean ret = false;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try (InputStream is = ctx.getAssets().open(path, AssetManager.ACCESS_BUFFER)) {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element doc = document.getDocumentElement();
            loadChild(doc, node);
            Log.i("lzhLoadXml", path);
            ret = true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    void loadChild(Element parent, TreeNode node) {
        // One counter per subfix. It is local to this call, so numbering restarts under each
        // parent element.
        Map<String, Integer> arIdx = new TreeMap<>();
        NodeList childNodes = parent.getChildNodes();
        for (int j = 0; j < childNodes.getLength(); ++j) {
            Node childNode = childNodes.item(j);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) childNode;
                if ("item".equals(child.getNodeName())) {
                    String key = child.getAttribute("key");
                    String val = child.getAttribute("value");
                    // Items with an empty key or an empty value are skipped silently.
                    if (!key.isEmpty() && !val.isEmpty())
                        node.set(key, val);
                } else if ("node".equals(child.getNodeName())) {
                    String key = child.getAttribute("subfix");
                    // A node without a subfix is skipped together with all its children.
                    if (key.isEmpty()) continue;
                    loadChild(child, node.node(key));
                } else if ("array".equals(child.getNodeName())) {
                    String key = child.getAttribute("subfix");
                    if (key.isEmpty()) continue;
                    if (arIdx.get(key) == null)
                        arIdx.put(key, 0);
                    // Each array element gets its own indexed sub-node
                    String val = String.format("%s.[%03X]", key, arIdx.get(key));
                    loadChild(child, node.node(val));
                    arIdx.put(key, arIdx.get(key) + 1);
                } else {
                    // Children of unrecognised elements are loaded into the same node, as if the
                    // wrapper were absent.
                    loadChild(child, node);
                }
            }
        }

    }
}
