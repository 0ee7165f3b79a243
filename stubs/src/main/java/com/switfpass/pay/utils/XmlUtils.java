// Stand-in for the pay-gateway SDK that the merchant's app brings; only the members the SDK calls.
package com.switfpass.pay.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtils {
    /** The root element's child elements, name to text; throws on XML that is not well-formed. */
    public static Map<String, String> parse(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Map<String, String> values = new LinkedHashMap<>();
        for (Node node = root.getFirstChild(); null != node; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                values.put(node.getNodeName(), node.getTextContent());
            }
        }
        return values;
    }
}
