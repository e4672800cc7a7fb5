/*
 * Holds an XML document as an LNElement root and converts it to and from XML text through the
 * JDK's DOM parser and transformer. parse reads text into a DOM and copies it recursively into
 * LNElements; toXmlText copies the tree back into a DOM and serializes it indented. Only element
 * names, attributes and child elements survive the copy in either direction. The version ID is
 * kept as the root's "version" attribute.
 */
package com.calnolio.user.example;

import com.calnolio.user.server.XMLRootElementReader;
import com.calnolio.user.server.XMLRootElementWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The host's XML document: the root element the parts read and write, turned to and from XML text; the version is an
 * attribute of the root.
 */
public final class XmlDocument implements XMLRootElementReader, XMLRootElementWriter {
    /**
     * Root attribute that holds the document's version ID.
     */
    private static final String VERSION_ATTRIBUTE = "version";

    private final LNElement rootElement;

    public XmlDocument(@NotNull String rootName) {
        this(new LNElement(rootName));
    }

    public XmlDocument(@NotNull LNElement rootElement) {
        this.rootElement = rootElement;
    }

    public static XmlDocument parse(@NotNull String xmlText) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xmlText)));
        // Text, comments and other non-element nodes are dropped in the copy.
        return new XmlDocument(toLNElement(document.getDocumentElement()));
    }

    @NotNull
    @Override
    public String getVersionID() {
        // Reads the attribute that setVersionID writes on the root.
        return rootElement.getAttribute(VERSION_ATTRIBUTE);
    }

    @Override
    public void setVersionID(@NotNull String versionID) {
        rootElement.setAttribute(VERSION_ATTRIBUTE, versionID);
    }

    @NotNull
    @Override
    public LNElement getRootElement() {
        return rootElement;
    }

    public String toXmlText() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(toDomElement(document, rootElement));
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent amount of 2 spaces uses the JDK transformer's extension property; INDENT
        // alone does not fix the width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(text));
        return text.toString();
    }

    private static Element toDomElement(Document document, LNElement element) {
        Element domElement = document.createElement(element.getName());
        // Copies only attributes and child elements, recursing once per level of the tree.
        for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
            domElement.setAttribute(attribute.getKey(), attribute.getValue());
        }
        for (LNElement child : element.getChildren()) {
            domElement.appendChild(toDomElement(document, child));
        }
        return domElement;
    }

    private static LNElement toLNElement(Element domElement) {
        LNElement element = new LNElement(domElement.getTagName());
        NamedNodeMap attributes = domElement.getAttributes();
        for (int index = 0; index < attributes.getLength(); index++) {
            Node attribute = attributes.item(index);
            element.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        // Walks the siblings in document order, so child elements keep their order.
        for (Node child = domElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                element.addChild(toLNElement((Element) child));
            }
        }
        return element;
    }
}
