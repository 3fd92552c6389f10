/*
 * Local stand-in for the app's servers: reads RSS feeds the way the app's server does when a
 * feed is subscribed through "addsubscription".
 */
package localserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * RSS 2.0 reader: the channel's title, description and link, and per item the title,
 * description, enclosure url, RFC-822 pubDate and itunes:duration.
 */
class Rss {
    static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    static class Channel {
        String title, description, link;
        List<Item> items = new ArrayList<>();
    }

    static class Item {
        String title, description, enclosureUrl;
        Date pubDate;
        int duration;
    }

    /**
     * A failure with one of the app's messages: invalid_address, invalid_feed or feed_timed_out.
     */
    static class FeedException extends Exception {
        FeedException(String message) {
            super(message);
        }
    }

    /**
     * Downloads and reads the feed at url. Only http and https addresses are fetched.
     */
    static Channel fetch(String url) throws FeedException {
        try {
            URL u = new URL(url);
            if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
                throw new FeedException("invalid_address");
            }
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != 200) {
                throw new FeedException("invalid_address");
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } catch (SocketTimeoutException e) {
            throw new FeedException("feed_timed_out");
        } catch (IOException | IllegalArgumentException e) {
            // Malformed URL, unknown host, refused connection or a broken transfer.
            throw new FeedException("invalid_address");
        }
    }

    /**
     * Reads an RSS document; anything else (HTML, plain text, another XML root) is invalid_feed.
     */
    static Channel parse(InputStream in) throws FeedException, IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new FeedException("invalid_feed");
        }
        Element root = document.getDocumentElement();
        Element channelElement = child(root, null, "channel");
        if (!root.getLocalName().equals("rss") || channelElement == null) {
            throw new FeedException("invalid_feed");
        }
        Channel channel = new Channel();
        channel.title = text(channelElement, null, "title");
        channel.description = text(channelElement, null, "description");
        channel.link = text(channelElement, null, "link");
        NodeList nodes = channelElement.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNamespaceURI() == null && node.getLocalName().equals("item")) {
                Item item = item((Element) node);
                // An item without audio is no episode.
                if (item.enclosureUrl != null) {
                    channel.items.add(item);
                }
            }
        }
        if (channel.title == null) {
            throw new FeedException("invalid_feed");
        }
        return channel;
    }

    private static Item item(Element element) {
        Item item = new Item();
        item.title = text(element, null, "title");
        item.description = text(element, null, "description");
        Element enclosure = child(element, null, "enclosure");
        if (enclosure != null && enclosure.getAttribute("url").length() > 0) {
            item.enclosureUrl = enclosure.getAttribute("url").trim();
        }
        String pubDate = text(element, null, "pubDate");
        if (pubDate != null) {
            try {
                item.pubDate = Date.from(ZonedDateTime.parse(pubDate, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
            } catch (RuntimeException e) {
                item.pubDate = null;
            }
        }
        item.duration = seconds(text(element, ITUNES_NS, "duration"));
        return item;
    }

    /**
     * itunes:duration as seconds: "HH:MM:SS", "MM:SS" or plain seconds; 0 when absent or bad.
     */
    static int seconds(String duration) {
        if (duration == null) {
            return 0;
        }
        int seconds = 0;
        try {
            for (String part : duration.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    private static Element child(Element parent, String namespace, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getLocalName())
                    && (namespace == null ? node.getNamespaceURI() == null : namespace.equals(node.getNamespaceURI()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String namespace, String name) {
        Element element = child(parent, namespace, name);
        if (element == null) {
            return null;
        }
        String text = element.getTextContent().trim();
        return text.length() > 0 ? text : null;
    }
}
