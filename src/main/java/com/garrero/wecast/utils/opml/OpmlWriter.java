/*
 * Writes podcast subscriptions as an OPML 1.0 document to the caller's writer, using Android's
 * XmlSerializer with indented output. The head holds a fixed title, and the body holds one rss
 * outline per subscription with its title and feed URL. A callback is told after each outline so
 * callers can show progress.
 */
package com.garrero.wecast.utils.opml;

import android.util.Xml;

import com.garrero.wecast.models.PodcastSubscription;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class OpmlWriter {

    private static final String TAG = "OpmlWriter";

    private static final String ENCODING = "UTF-8";
    private static final String OPML_VERSION = "1.0";
    private static final String OPML_TITLE = "WeCast Subscriptions";

    public void writeDocument(List<PodcastSubscription> podcastSubscriptions, Writer writer,
                              ProgressCallback progressCallback)
            throws IllegalArgumentException, IllegalStateException, IOException {

        XmlSerializer xs = Xml.newSerializer();

        xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xs.setOutput(writer);
        // setOutput must precede startDocument; the declaration names UTF-8 and standalone false.
        xs.startDocument(ENCODING, false);

        // opml
        xs.startTag(null, "opml");
        xs.attribute(null, "version", OPML_VERSION);

        // head
        xs.startTag(null, "head");
        xs.startTag(null, "title");
        xs.text(OPML_TITLE);
        xs.endTag(null, "title");
        xs.endTag(null, "head");

        // body
        xs.startTag(null, "body");
        int idx = 0;
        for (PodcastSubscription podcastSubscription : podcastSubscriptions) {

            xs.startTag(null, "outline");

            xs.attribute(null, "text", podcastSubscription.podcast.title);
            xs.attribute(null, "type", "rss");
            xs.attribute(null, "xmlUrl", podcastSubscription.subscription.feedUrl);

            xs.endTag(null, "outline");
            // Passes the zero-based index with the total, so the last call for three subscriptions
            // is notify(2, 3), not notify(3, 3).
            progressCallback.notify(idx, podcastSubscriptions.size());
            try {
                // Waits 5 ms after each outline; if interrupted, the stack trace is printed and
                // writing continues with the next subscription.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            idx++;
        }
        xs.endTag(null, "body");

        xs.endTag(null, "opml");

        xs.endDocument();
    }

    /**
     * Called on the writing thread once per outline, with the written index and the list size.
     */
    public interface ProgressCallback {
        void notify(int writtenSize, int totalSize);
    }

}
