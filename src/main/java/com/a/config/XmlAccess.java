package com.a.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes a config XML file. An entry is an element whose text is its number (the id)
 * with child elements for its values. Results: 0 done, 5 file made from the default content,
 * negative an error (-4 not found, -18 bad argument, -19 too long, -20 file error).
 */
class XmlAccess {
    static final long CREATED = 5;
    private Document document;

    long load(String path, String lockName, String defaultContent) {
        try {
            File file = new File(path);
            long result = 0;
            if (file.exists()) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            } else {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(defaultContent.getBytes(StandardCharsets.UTF_8)));
                result = CREATED;
            }
            return result;
        } catch (Exception e) {
            return -20;
        }
    }

    long save(String path, String lockName) {
        try {
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
            return 0;
        } catch (Exception e) {
            return -20;
        }
    }

    /** The element at path ("Root/Child") under node (null: the document), made if create. */
    long openNode(ImageEncoder.Node node, String path, boolean create, ImageEncoder.Node[] out) {
        if (document == null || out == null) {
            return -18;
        }
        Element current = node == null ? null : node.element;
        for (String name : path.split("/")) {
            Element next = null;
            if (current == null) {
                Element root = document.getDocumentElement();
                next = root != null && root.getTagName().equals(name) ? root : null;
            } else {
                next = child(current, name, 0);
            }
            if (next == null) {
                if (!create || current == null) {
                    return -4;
                }
                next = document.createElement(name);
                current.appendChild(next);
            }
            current = next;
        }
        out[0] = new ImageEncoder.Node(current);
        return 0;
    }

    /** The child tag whose number is id; found says whether there is one. */
    long findChild(ImageEncoder.Node node, String tag, int id, Protocol.Request found, ImageEncoder.Node[] out) {
        NodeList children = node.element.getElementsByTagName(tag);
        for (int i = 0; i < children.getLength(); i++) {
            Element element = (Element) children.item(i);
            if (String.valueOf(id).equals(ownText(element))) {
                out[0] = new ImageEncoder.Node(element);
                found.set(true);
                return 0;
            }
        }
        found.set(false);
        return 0;
    }

    /** The index-th child named tag. */
    long getChild(ImageEncoder.Node node, int index, String tag, ImageEncoder.Node[] out) {
        Element element = child(node.element, tag, index);
        if (element == null) {
            return -4;
        }
        out[0] = new ImageEncoder.Node(element);
        return 0;
    }

    long readNumber(ImageEncoder.Node node, long[] out) {
        try {
            out[0] = Long.parseLong(ownText(node.element));
            return 0;
        } catch (NumberFormatException e) {
            return -18;
        }
    }

    long readString(ImageEncoder.Node node, String tag, String[] out, int maxLength) {
        Element element = child(node.element, tag, 0);
        if (element == null) {
            return -4;
        }
        String text = element.getTextContent();
        if (text.length() > maxLength) {
            return -19;
        }
        out[0] = text;
        return 0;
    }

    long writeString(ImageEncoder.Node node, String tag, String value, int length) {
        Element element = child(node.element, tag, 0);
        if (element == null) {
            return addValue(node, tag, value.substring(0, Math.min(length, value.length())));
        }
        element.setTextContent(value.substring(0, Math.min(length, value.length())));
        return 0;
    }

    long addChild(ImageEncoder.Node node, String tag, String text, ImageEncoder.Node[] out) {
        Element element = document.createElement(tag);
        element.appendChild(document.createTextNode(text));
        node.element.appendChild(element);
        out[0] = new ImageEncoder.Node(element);
        return 0;
    }

    long addValue(ImageEncoder.Node node, String tag, String value) {
        Element element = document.createElement(tag);
        element.setTextContent(value);
        node.element.appendChild(element);
        return 0;
    }

    private static Element child(Element parent, String tag, int index) {
        int found = 0;
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                if (found++ == index) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    /** The element's own text, without its children's. */
    private static String ownText(Element element) {
        StringBuilder text = new StringBuilder();
        for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                text.append(n.getNodeValue());
            }
        }
        return text.toString().trim();
    }
}
