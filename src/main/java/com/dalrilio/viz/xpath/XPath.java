package com.dalrilio.viz.xpath;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parsed XML documents held behind long handles (0 means none), and XPath reads on them. A handle
 * that names no document, or a path that matches nothing, reads as null, an empty string, an
 * empty array or 0. A malformed expression throws XPathExpressionException. Rows are 0-based.
 * All calls are serialised, since DOM and XPath objects are not thread-safe.
 */
public class XPath {
	/**
	 * Maps each live handle to its document. An entry stays until disposeDocument removes it.
	 */
	private static final Map<Long, Document>	sDocuments	= new HashMap<Long, Document>();
	/**
	 * Starts at 1, so handle 0 never names a document. Handles are never reused after disposal.
	 */
	private static long							sNextHandle	= 1;

	public static synchronized long parseDocument(String xml)
			throws ParserConfigurationException, IOException, SAXException {
		// The document is parsed before a handle is taken, so a parse that throws stores nothing
		// and uses up no handle.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		long handle = sNextHandle++;
		sDocuments.put(handle, doc);
		return handle;
	}

	/**
	 * Removing a handle that is unknown or already disposed does nothing.
	 */
	public static synchronized void disposeDocument(long doc) {
		sDocuments.remove(doc);
	}

	/** The string value of expr evaluated on the document. */
	public static synchronized String xpathScalar(long doc, String expr) throws XPathExpressionException {
		Document d = sDocuments.get(doc);
		return d == null ? null : (String) newXPath().evaluate(expr, d, XPathConstants.STRING);
	}

	/** The string value of expr evaluated relative to the row-th node matched by listPath. */
	public static synchronized String xpathElement(long doc, String listPath, int row, String expr)
			throws XPathExpressionException {
		Node node = nodeAt(doc, listPath, row);
		return node == null ? null : (String) newXPath().evaluate(expr, node, XPathConstants.STRING);
	}

	/** The string value of the row-th node matched by path. */
	public static synchronized String xpathStraightElement(long doc, String path, int row)
			throws XPathExpressionException {
		Node node = nodeAt(doc, path, row);
		return node == null ? null : node.getTextContent();
	}

	/** The string value of each node expr matches, as Strings. */
	public static synchronized Object[] xpathVector(long doc, String expr) throws XPathExpressionException {
		NodeList nodes = nodes(doc, expr);
		Object[] values = new Object[nodes == null ? 0 : nodes.getLength()];
		for (int i = 0; i < values.length; i++) {
			// getTextContent joins the node's own text with that of all its descendants.
			values[i] = nodes.item(i).getTextContent();
		}
		return values;
	}

	/** The number of nodes expr matches. */
	public static synchronized int xpathCount(long doc, String expr) throws XPathExpressionException {
		NodeList nodes = nodes(doc, expr);
		return nodes == null ? 0 : nodes.getLength();
	}

	/**
	 * Rows outside 0 to count-1 read as null. For example, row 3 of a three-node match is null.
	 */
	private static Node nodeAt(long doc, String path, int row) throws XPathExpressionException {
		NodeList nodes = nodes(doc, path);
		return (nodes == null || row < 0 || row >= nodes.getLength()) ? null : nodes.item(row);
	}

	private static NodeList nodes(long doc, String expr) throws XPathExpressionException {
		Document d = sDocuments.get(doc);
		return d == null ? null : (NodeList) newXPath().evaluate(expr, d, XPathConstants.NODESET);
	}

	/**
	 * A new evaluator on each call, so no evaluator state carries from one call to the next.
	 */
	private static javax.xml.xpath.XPath newXPath() {
		return XPathFactory.newInstance().newXPath();
	}
}
