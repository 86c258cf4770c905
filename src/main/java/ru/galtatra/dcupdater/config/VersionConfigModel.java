/*
 * Parses an XML stream into a single record of three strings: version, path and name. parse sets
 * up a pull parser with namespaces off, moves to the first start tag and hands off to readVersion,
 * which requires that element to be named Root. readVersion then collects its Version, Path and
 * Name children through readTag and readText and passes any other child to skip. Parse and I/O
 * errors make parse return null, and the input stream is closed before it returns.
 */
package ru.galtatra.dcupdater.config;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionConfigModel {
    /**
     * With a null namespace, require() does not check the namespace at all, so only the event type
     * and tag name are matched.
     */
    private static final String ns = null;
    public String Version;
    public String Path;
    public String Name;

    private VersionConfigModel(String version, String path, String name) {
        Version = version;
        Path = path;
        Name = name;
    }

    public static VersionConfigModel parse(InputStream in) {
        VersionConfigModel version = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves past the XML declaration and leading whitespace onto the root start tag, which
            // readVersion's require check expects as the current event.
            parser.nextTag();
            // A root element not named Root makes require throw, so the result stays null.
            version = readVersion(parser, "Root");
        } catch (XmlPullParserException | IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return version;
    }


    private List readVersionList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List entries = new ArrayList();
        String tag = "Root";
        parser.require(XmlPullParser.START_TAG, ns, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("version")) {
                entries.add(readVersion(parser, name));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    private static VersionConfigModel readVersion(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        // Missing children leave their field null, and a repeated child overwrites the earlier
        // value. The loop stops at this element's own END_TAG because readTag and skip each
        // consume a child completely.
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String version = null;
        String path = null;
        String name = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String TAG = parser.getName();
            if (TAG.equals("Version")) {
                version = readTag(parser, TAG);
            } else if (TAG.equals("Path")) {
                path = readTag(parser, TAG);
            } else if (TAG.equals("Name")) {
                name = readTag(parser, TAG);
            } else {
                skip(parser);
            }
        }
        // Example: <Root><Version>1.2</Version><Name>app</Name></Root> yields Version "1.2", Path
        // null and Name "app".
        return new VersionConfigModel(version, path, name);
    }

    // Reads the text of a simple element with the given tag name.
    private static String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String text = readText(parser);
        // This fails if the element holds a nested child: readText then leaves the parser on that
        // child's START_TAG. For an empty <Path/>, readText has already stopped on the END_TAG, so
        // the check passes and "" is returned.
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return text;
    }

    // Returns the text content of the current element, or an empty string if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Advances from the text onto the closing tag, so readTag's END_TAG check sees it.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Counts nesting depth from the current start tag until the matching end tag is consumed. For
     * <a><b/></a>: start b makes the depth 2, end b makes it 1, and end a makes it 0, leaving the
     * parser on </a>.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
