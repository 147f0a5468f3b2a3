/*
 * Reads a HamQTH XML reply into a list of Session and HamQthInfo objects. parse creates a pull
 * parser and hands it to readResults, which walks the root element's children and dispatches each
 * session or search element to its reader. Every reader starts on its start tag and leaves the
 * parser on its matching end tag, so the calling loop's next() moves on to the following sibling.
 * Unrecognised elements are passed over with skip, and readText supplies element text.
 */
package com.syririo.logger.hamqth;

import android.os.Build;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HamQthXmlParser
{
    /**
     * Namespace processing is turned off in parse, so a null namespace matches any tag in require.
     */
    private static final String NAMESPACE = null;
    public HamQthXmlParser() {
    }
    private String readError(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "error");
        String description = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "error");
        return  description;

    }
    /**
     * Results come back in document order as an untyped list, so callers must check each element's
     * type, Session or HamQthInfo, themselves.
     */
    private List readResults(XmlPullParser parser) throws IOException, XmlPullParserException {
        List list = new ArrayList();

        parser.require(XmlPullParser.START_TAG, NAMESPACE, "HamQTH");
        // Stops at the root's own end tag, because every child reader consumes its child's end
        // tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("session")) {
                list.add(readSession(parser));
            } else if (name.equals("search")) {
                list.add(readSearch(parser));
            } else {
                skip(parser);
            }
        }
        return list;
    }

    private String readElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String v = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return v;
    }
    /**
     * Fields whose tags are absent are left as HamQthInfo sets them; an empty tag such as <nick/>
     * yields "".
     */
    private HamQthInfo readSearch(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "search");
        HamQthInfo info = new HamQthInfo();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "callsign":
                    info.callsign = readElement(parser,"callsign");
                    break;
                case "nick":
                    info.nick = readElement(parser,"nick");
                    break;
                case "qth":
                    info.qth = readElement(parser,"qth");
                    break;
                case "country":
                    info.country = readElement(parser,"country");
                    break;
                case "itu":
                    info.itu = readElement(parser,"itu");
                    break;
                case "cq":
                    info.cq = readElement(parser,"cq");
                    break;
                case "grid":
                    info.grid = readElement(parser,"grid");
                    break;
                case "email":
                    info.email = readElement(parser,"email");
                    break;
                case "web":
                    info.web = readElement(parser,"web");
                    break;
                case "adr_name":
                    info.adrName = readElement(parser,"adr_name");
                    break;
                case "adr_city":
                    info.adrCity = readElement(parser,"adr_city");
                    break;
                case "adr_street1":
                    info.adrStreet1 = readElement(parser,"adr_street1");
                    break;
                case "adr_zip":
                    info.adrZip = readElement(parser,"adr_zip");
                    break;
                case "adr_country":
                    info.adrCountry = readElement(parser,"adr_country");
                    break;
                case "qsl":
                    info.qsl = readElement(parser,"qsl");
                    break;
                case "qsldirect":
                    info.qslDirect = readElement(parser,"qsldirect");
                    break;
                case "eqsl":
                    info.eqsl = readElement(parser,"eqsl");
                    break;
                case "lotw":
                    info.lotw = readElement(parser,"lotw");
                    break;

                // Unknown tags, including ones holding nested elements, are consumed whole so the
                // loop stays in step.
                default:
                    skip(parser);
                    break;

            }
        }
        return info;
    }

    /**
     * Either value may stay null: a successful login has a session_id and no error, while a
     * failure reply may have only an error.
     */
    private Session readSession(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "session");
        String sessionId = null;
        String error = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("session_id")) {
                sessionId =  readSessionId(parser);
            } else if (name.equals("error")) {
                error = readError(parser);
            } else {
                skip(parser);
            }
        }
        return new Session(sessionId,error);
    }
    private String readSessionId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "session_id");
        String sessionId = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "session_id");
        return sessionId;
    }
    /**
     * If text follows the start tag, nextTag moves onto the end tag; for an empty element next()
     * already lands on the end tag. Either way the caller's END_TAG require passes.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        if ( parser.next() == XmlPullParser.TEXT){
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Counts nesting depth until the matching end tag: for <a><b/></a>, depth goes 1 to 2 at b,
     * back to 1 at b's end, and to 0 at a's end.
     */
    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException
    {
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
    /**
     * Throws XmlPullParserException for a malformed reply or an unexpected root element; the byte
     * stream is closed either way.
     */
    public List parse(String xml) throws IOException, XmlPullParserException {
        InputStream input;
        // Both branches produce the same UTF-8 bytes; StandardCharsets is only used where the
        // platform provides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        }else{
            input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser choose from the document's own declaration.
            parser.setInput(input, null);
            // Moves to the root start tag, skipping any XML declaration and whitespace, as
            // readResults requires.
            parser.nextTag();
            return readResults(parser);
        } finally {
            input.close();
        }
    }
}
