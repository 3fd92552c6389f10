/*
 * Collects feed addresses from an OPML document by walking every XML event with a pull parser and
 * keeping the xmlUrl attribute of each outline start tag; malformed XML ends the walk with an
 * XmlPullParserException thrown to the caller.
 */
package com.garrero.wecast.utils.opml;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpmlReader {

    /**
     * Returns one element per outline that has an xmlUrl attribute, in document order, at any
     * nesting depth. Outlines without one (such as category folders) are skipped.
     */
    public ArrayList<OpmlElement> readDocument(Reader reader) throws XmlPullParserException, IOException {
        ArrayList<OpmlElement> elements = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // No nesting is tracked: the parser visits every start tag once, whatever its depth.
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("outline")) {
                // Attribute names are case-sensitive, so an outline spelling it xmlurl is skipped.
                String xmlUrl = parser.getAttributeValue(null, "xmlUrl");
                if (xmlUrl != null) {
                    elements.add(new OpmlElement(xmlUrl));
                }
            }
            eventType = parser.next();
        }

        return elements;
    }
}
