/*
 * Feeds an RSS string to XmlParser as UTF-16 bytes and records each callback as one string, so a
 * test compares the whole sequence at once. The parser reports each element's opening, its
 * attributes, its text and its closing with a nesting depth that starts at 1 for the root, then
 * calls onComplete. A malformed document ends in onError instead.
 */
package com.prilano.library.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XmlParser reads an RSS text the way the news and contests screens hand it over: UTF-16 bytes. */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /**
     * The padded title, the CDATA holding markup and an ampersand, the namespaced self-closing
     * element and the é each cover a case the expected events check.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
            + " <channel>\n  <title>News</title>\n"
            + "  <item>\n   <title> Héllo </title>\n   <description><![CDATA[<b>bold</b> & more]]></description>\n"
            + "   <itunes:image href=\"http://127.0.0.1/a.png\"/>\n  </item>\n"
            + " </channel>\n</rss>\n";

    /** Every callback in order, as "kind tag depth [text]". */
    private static List<String> events(String xml) throws Exception {
        List<String> events = new ArrayList<>();
        // getBytes("UTF-16") writes big-endian bytes led by a byte-order mark while the prolog
        // still names UTF-8; the expected events show é read back intact.
        new XmlParser(new ByteArrayInputStream(xml.getBytes("UTF-16")), false) {
            @Override
            public void onOpenTag(String tag, int nesting) {
                events.add("open " + tag + " " + nesting);
            }

            @Override
            public void onText(String tag, int nesting, String text) {
                events.add("text " + tag + " " + nesting + " " + text);
            }

            @Override
            public void onAttribute(String tag, int nesting, String name, String value) {
                events.add("attr " + tag + " " + nesting + " " + name + "=" + value);
            }

            @Override
            public void onCloseTag(String tag, int nesting) {
                events.add("close " + tag + " " + nesting);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onError(Exception exception) {
                events.add("error");
            }
        }.parse();
        return events;
    }

    @Test
    public void reportsElementsWithTheirDepths() throws Exception {
        // Text is trimmed (" Héllo " becomes "Héllo"), the whitespace between tags gives no text
        // event, CDATA comes out raw, attributes follow their open event, and a self-closing tag
        // still gives both an open and a close.
        assertEquals(List.of(
                "open rss 1", "attr rss 1 version=2.0", "attr rss 1 xmlns:itunes=http://www.itunes.com/dtds/podcast-1.0.dtd",
                "open channel 2", "open title 3", "text title 3 News", "close title 3",
                "open item 3", "open title 4", "text title 4 Héllo", "close title 4",
                "open description 4", "text description 4 <b>bold</b> & more", "close description 4",
                "open itunes:image 4", "attr itunes:image 4 href=http://127.0.0.1/a.png", "close itunes:image 4",
                "close item 3", "close channel 2", "close rss 1", "complete"), events(RSS));
    }

    @Test
    public void brokenDocumentEndsInError() throws Exception {
        // channel is never closed, so the parse ends in onError and never reaches onComplete.
        List<String> events = events("<rss><channel></rss>");
        assertEquals("error", events.get(events.size() - 1));
        assertTrue(!events.contains("complete"));
    }
}
