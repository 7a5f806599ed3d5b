package com.privatro.android.util;

import android.content.Context;
import android.graphics.Paint;

import com.privatro.android.FontCache;
import com.privatro.android.model.FontFace;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class StringUtils {

    private StringUtils() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Escapes text for a JSON string literal; null gives "". A backslash before "n" is kept, as
     * TextElement already stores its newlines as that escape.
     */
    public static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || (c == '\\' && !s.startsWith("n", i + 1))) {
                builder.append('\\').append(c);
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private static Paint fontPaint(Context context, FontFace font, double fontSize) {
        Paint paint = new Paint();
        paint.setTypeface(FontCache.loadFont(font.getFontPath(), context));
        paint.setTextSize((float) fontSize);
        return paint;
    }

    /**
     * Breaks each line of text at spaces so that no line is wider than width when drawn in the
     * font. A single word wider than width keeps a line of its own.
     */
    public static String wrapText(Context context, String text, FontFace font, double fontSize, double width) {
        Paint paint = fontPaint(context, font, fontSize);
        StringBuilder wrapped = new StringBuilder();
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                wrapped.append('\n');
            }
            String line = null;
            for (String word : paragraphs[p].split(" ", -1)) {
                if (line == null) {
                    line = word;
                } else if (paint.measureText(line + " " + word) <= width) {
                    line += " " + word;
                } else {
                    wrapped.append(line).append('\n');
                    line = word;
                }
            }
            wrapped.append(line);
        }
        return wrapped.toString();
    }

    /**
     * The editor places lines fontSize apart, so the text takes (lines - 1) * fontSize plus the
     * font's own line height.
     */
    public static boolean fitsInHeight(Context context, String text, FontFace font, double fontSize, double height) {
        Paint.FontMetrics metrics = fontPaint(context, font, fontSize).getFontMetrics();
        int lines = text.split("\n", -1).length;
        return (lines - 1) * fontSize + (metrics.descent - metrics.ascent) <= height;
    }

    /**
     * Parses the SVG and writes it back out as well-formed XML without a declaration.
     */
    public static String normalizeSvg(String svg) throws ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(svg)));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (IOException | TransformerException e) {
            throw new SAXException(e);
        }
    }

    /**
     * A JavaScript array of single-quoted strings, e.g. ['a', 'b']. The items must already be
     * escaped for single quotes.
     */
    public static String formatStringArray(String[] items) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < items.length; i++) {
            builder.append(i > 0 ? ", '" : "'").append(items[i]).append('\'');
        }
        return builder.append(']').toString();
    }

    /**
     * A JavaScript array of numbers, e.g. [0, 30, 60].
     */
    public static String formatIntArray(int[] items) {
        return Arrays.toString(items);
    }
}
