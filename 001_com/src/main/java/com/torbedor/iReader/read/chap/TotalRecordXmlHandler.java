/*
 * Pulls two integers out of a SAX stream: the text of totalRecord goes into totalRecordCount and
 * the text of vs into vsCount. startElement and endElement set and clear bit masks in state, and
 * characters parses text only while state equals exactly one mask, so text anywhere else is
 * ignored.
 */
package com.torbedor.iReader.read.chap;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class TotalRecordXmlHandler extends DefaultHandler2 {

    public int vsCount;
    public int totalRecordCount;
    private int state;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // The two masks share bit 0x100, so this test has to come first; inside totalRecord the
        // state is 0x120, which never equals 0x100. Empty text gives 0.
        if (state == 0x120) {
            String text = new String(ch, start, length);
            totalRecordCount = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
        } else if (state == 0x100) {
            String text = new String(ch, start, length);
            // Unlike totalRecord, empty or non-numeric vs text throws a NumberFormatException out
            // of the parse.
            vsCount = Integer.parseInt(text);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Matching uses localName, which SAX fills in only when the parser is namespace-aware.
        if (localName.compareTo("totalRecord") == 0) {
            state &= ~0x120;
        } else if (localName.compareTo("vs") == 0) {
            state &= ~0x100;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.compareTo("totalRecord") == 0) {
            state |= 0x120;
        } else if (localName.compareTo("vs") == 0) {
            state |= 0x100;
        }
    }
}
