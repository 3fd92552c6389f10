/*
 * Value holder for the feed address OpmlReader finds on one outline.
 */
package com.garrero.wecast.utils.opml;

/**
 * One feed read from an OPML outline.
 */
public class OpmlElement {

    private String xmlUrl;

    public OpmlElement(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }
}
