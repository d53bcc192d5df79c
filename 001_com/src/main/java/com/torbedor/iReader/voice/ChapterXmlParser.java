/*
 * Parses a chapter list from XML into MediaChapterItem objects and marks the first shelfTryNumber
 * chapters as free. External entity loading is switched off where the parser supports it. Each cp
 * element becomes one item, filled from its known child elements. An empty result is thrown as an
 * exception rather than returned as an empty list.
 */
package com.torbedor.iReader.voice;

import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChapterXmlParser {

    public static List<MediaChapterItem> parseChapters(String xml, int shelfTryNumber) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // 解析器不支持这些特性时沿用默认设置
        }
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        // getBytes uses the platform default charset, so the string is encoded with that charset
        // before the parser reads it.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
        Document document = builder.parse(inputStream);
        Element root = document.getDocumentElement();
        List<MediaChapterItem> chapters = new ArrayList<>();
        // getElementsByTagName matches cp elements at any depth under the root, in document order.
        NodeList nodeList = root.getElementsByTagName("cp");

        for (int i = 0; i < nodeList.getLength(); ++i) {
            Element cpElement = (Element) nodeList.item(i);
            NodeList cpChilds = cpElement.getChildNodes();
            MediaChapterItem chapterItem = new MediaChapterItem();
            // Free status goes by position, not by chapter id. With shelfTryNumber 3, items at
            // indices 0, 1 and 2 are free, and zero or a negative value frees none.
            if (i < shelfTryNumber) {
                chapterItem.mIsFree = true;
            }

            for (int j = 0; j < cpChilds.getLength(); ++j) {
                Node node = cpChilds.item(j);
                // Type 1 is Node.ELEMENT_NODE, so whitespace text between children is skipped.
                // Each known element reads its first child's text, so a missing text child throws
                // NullPointerException and a non-numeric value throws NumberFormatException;
                // either one ends the parse.
                if (node.getNodeType() == 1) {
                    if ("chapterId".equals(node.getNodeName())) {
                        chapterItem.mChapterId = Integer.parseInt(node.getFirstChild().getNodeValue());
                    } else if ("title".equals(node.getNodeName())) {
                        chapterItem.mChapterName = node.getFirstChild().getNodeValue();
                    } else if ("size".equals(node.getNodeName())) {
                        chapterItem.mSize = Long.parseLong(node.getFirstChild().getNodeValue());
                    } else if ("duration".equals(node.getNodeName())) {
                        // Duration arrives in seconds and is stored in milliseconds, so a value of
                        // 95 becomes 95000.
                        chapterItem.setDuration(1000 * Integer.parseInt(node.getFirstChild().getNodeValue()));
                    } else if ("size_32".equals(node.getNodeName())) {
                        long sizeTmp32 = Long.parseLong(node.getFirstChild().getNodeValue());
                        // A zero value is ignored, so the item keeps whatever this field already
                        // holds. The same rule applies to the three size fields below.
                        if (sizeTmp32 != 0) {
                            chapterItem.size_32 = sizeTmp32;
                        }
                    } else if ("size_128".equals(node.getNodeName())) {
                        long sizeTmp128 = Long.parseLong(node.getFirstChild().getNodeValue());
                        if (sizeTmp128 != 0) {
                            chapterItem.size_128 = sizeTmp128;
                        }
                    } else if ("acc_size_16".equals(node.getNodeName())) {
                        long sizeAcc16 = Long.parseLong(node.getFirstChild().getNodeValue());
                        if (sizeAcc16 != 0) {
                            chapterItem.acc_size_16 = sizeAcc16;
                        }
                    } else if ("acc_size_64".equals(node.getNodeName())) {
                        long sizeAcc64 = Long.parseLong(node.getFirstChild().getNodeValue());
                        if (sizeAcc64 != 0) {
                            chapterItem.acc_size_64 = sizeAcc64;
                        }
                    }

                }
            }

            chapters.add(chapterItem);
        }

        // A document with no cp element ends in JSONException, so an empty chapter list is never
        // returned.
        if (chapters.size() == 0) {
            throw new JSONException("The number of chapters 0");
        }
        return chapters;
    }
}
