package com.prilano.library.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A push parser over an XML stream. parse() reads the whole document on the calling thread and
 * calls back, in document order, for each start tag (then each of its attributes), each piece
 * of non-blank text (trimmed) and each end tag, with the element's nesting depth: the root is 1,
 * its children 2, and so on. The encoding is taken from a byte-order mark or the XML declaration.
 * A document that cannot be read or parsed ends in onError instead of onComplete.
 */
public abstract class XmlParser {

    private final InputStream inputStream;
    private final boolean processNamespaces;

    /**
     * @param processNamespaces when false, tag names keep their prefix (e.g. "itunes:image");
     *                          when true, they are local names.
     */
    public XmlParser(InputStream inputStream, boolean processNamespaces) {
        this.inputStream = inputStream;
        this.processNamespaces = processNamespaces;
    }

    public void parse() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, processNamespaces);
            parser.setInput(inputStream, null);

            Deque<String> openTags = new ArrayDeque<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    openTags.push(tag);
                    onOpenTag(tag, parser.getDepth());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        onAttribute(tag, parser.getDepth(), parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                } else if (event == XmlPullParser.TEXT && !parser.getText().trim().isEmpty()) {
                    onText(openTags.peek(), parser.getDepth(), parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    openTags.pop();
                    onCloseTag(parser.getName(), parser.getDepth());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            onError(e);
            return;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        onComplete();
    }

    public abstract void onOpenTag(String tag, int nesting);

    /** Text directly inside an element; the tag and depth are that element's. */
    public abstract void onText(String tag, int nesting, String text);

    public abstract void onAttribute(String tag, int nesting, String name, String value);

    public abstract void onCloseTag(String tag, int nesting);

    public abstract void onComplete();

    public abstract void onError(Exception exception);
}
