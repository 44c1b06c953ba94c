package com.lanmetro.common.library.util;

import com.lanmetro.debugtools.DebugLog;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML reply of the NAS parsed into a DOM document, with a lookup of a tag's text.
 */
public class QCL_CommonFunctions {
    private Document mDoc = null;

    public QCL_CommonFunctions(String xml) {
        try {
            mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            DebugLog.log("QCL_CommonFunctions: reply is not XML: " + e);
        }
    }

    /** The parsed document, null when the text was not XML. */
    public Document getDoc() {
        return mDoc;
    }

    /** Text of the first element with the tag, "" when there is none. */
    public String getTagValue(String tag) {
        if (mDoc == null) {
            return "";
        }
        NodeList nodes = mDoc.getElementsByTagName(tag);
        if (nodes.getLength() == 0 || nodes.item(0).getTextContent() == null) {
            return "";
        }
        return nodes.item(0).getTextContent().trim();
    }
}
