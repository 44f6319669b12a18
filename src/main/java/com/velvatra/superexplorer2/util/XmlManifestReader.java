/*
 * Rebuilds indented XML text from a compiled manifest by pulling events from XmlResourceParser
 * until END_DOCUMENT. Namespace events are collected and written as xmlns attributes on the next
 * start tag. Start tags put each namespace and attribute on its own line, one level deeper, and
 * attributeValue turns typed values back into text. The parser, and with it the input stream, is
 * closed even when reading fails.
 */
package com.velvatra.superexplorer2.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a compiled (binary) AndroidManifest.xml into readable XML text.
 */
public class XmlManifestReader {

    /**
     * Scale factors indexed by the two radix bits of a complex value in complexToFloat.
     */
    private static final float[] RADIX_MULTS = {0.00390625f, 3.051758E-005f, 1.192093E-007f, 4.656613E-010f};
    /**
     * Indexed by the low four bits of the value data; the last two entries give no unit.
     */
    private static final String[] DIMENSION_UNITS = {"px", "dip", "sp", "pt", "in", "mm", "", ""};
    private static final String[] FRACTION_UNITS = {"%", "%p", "", "", "", "", "", ""};

    public static String getManifestXML(InputStream in) throws IOException {
        XmlResourceParser parser = new XmlResourceParser(in);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // namespaces announced before the next start tag, uri -> prefix
        Map<String, String> pending = new LinkedHashMap<String, String>();
        // Every namespace seen stays here for prefixing names; END_NAMESPACE falls to the default
        // case, so a mapping is never dropped.
        Map<String, String> prefixes = new LinkedHashMap<String, String>();
        int depth = 0;
        try {
            int event;
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                switch (event) {
                    case XmlResourceParser.START_NAMESPACE:
                        pending.put(parser.getNamespaceUri(), parser.getNamespacePrefix());
                        prefixes.put(parser.getNamespaceUri(), parser.getNamespacePrefix());
                        break;
                    case XmlResourceParser.START_TAG: {
                        indent(out, depth);
                        out.append('<').append(qualified(prefixes, parser.getNamespaceUri(), parser.getName()));
                        for (Map.Entry<String, String> ns : pending.entrySet()) {
                            out.append("\n");
                            indent(out, depth + 1);
                            out.append("xmlns:").append(ns.getValue()).append("=\"")
                                    .append(escape(ns.getKey())).append('"');
                        }
                        // Declarations go out only once, on the first tag after they were
                        // announced.
                        pending.clear();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            out.append("\n");
                            indent(out, depth + 1);
                            out.append(qualified(prefixes, parser.getAttributeNamespace(i), parser.getAttributeName(i)))
                                    .append("=\"").append(escape(attributeValue(parser, i))).append('"');
                        }
                        out.append(">\n");
                        // Depth counts open tags, and each level indents by four spaces.
                        depth++;
                        break;
                    }
                    case XmlResourceParser.END_TAG:
                        // Decremented before indenting so the closing tag lines up with its
                        // opening tag.
                        depth--;
                        indent(out, depth);
                        out.append("</").append(qualified(prefixes, parser.getNamespaceUri(), parser.getName()))
                                .append(">\n");
                        break;
                    case XmlResourceParser.TEXT:
                        indent(out, depth);
                        out.append(escape(parser.getText())).append('\n');
                        break;
                    default:
                        break;
                }
            }
        } finally {
            parser.close();
        }
        return out.toString();
    }

    private static void indent(StringBuilder out, int depth) {
        for (int i = 0; i < depth; i++) {
            out.append("    ");
        }
    }

    private static String qualified(Map<String, String> prefixes, String uri, String name) {
        String prefix = uri == null ? null : prefixes.get(uri);
        // With the android namespace mapped to "android", attribute "name" becomes "android:name";
        // an unknown or empty prefix leaves the bare name.
        return prefix == null || prefix.length() == 0 ? name : prefix + ":" + name;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // "&" is replaced first so the entities added afterwards are not escaped again: "a<b"
        // gives "a&lt;b".
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String attributeValue(XmlResourceParser parser, int index) {
        int type = parser.getAttributeValueType(index);
        int data = parser.getAttributeValueData(index);
        switch (type) {
            case XmlResourceParser.TYPE_STRING:
                return parser.getAttributeRawValue(index);
            case XmlResourceParser.TYPE_NULL:
                return "";
            case XmlResourceParser.TYPE_REFERENCE:
                // Resource ids print as eight hex digits: 0x7F040001 gives "@7F040001" and
                // 0x01010003 gives "@android:01010003".
                return "@" + package_(data) + String.format("%08X", data);
            case XmlResourceParser.TYPE_ATTRIBUTE:
                return "?" + package_(data) + String.format("%08X", data);
            case XmlResourceParser.TYPE_FLOAT:
                return String.valueOf(Float.intBitsToFloat(data));
            case XmlResourceParser.TYPE_INT_HEX:
                return String.format("0x%08X", data);
            case XmlResourceParser.TYPE_INT_BOOLEAN:
                return data != 0 ? "true" : "false";
            case XmlResourceParser.TYPE_DIMENSION:
                // Only the low four bits pick the unit; the radix bits are read by complexToFloat.
                return complexToFloat(data) + DIMENSION_UNITS[data & 0xF];
            case XmlResourceParser.TYPE_FRACTION:
                // Fractions are scaled to percent before the unit is appended.
                return complexToFloat(data) * 100 + FRACTION_UNITS[data & 0xF];
            default:
                // Color types print as eight hex digits after "#". The other integer types in the
                // range print in decimal, and anything else shows its raw data and type.
                if (type >= XmlResourceParser.TYPE_INT_COLOR_ARGB8 && type <= XmlResourceParser.TYPE_INT_COLOR_RGB4) {
                    return String.format("#%08X", data);
                }
                if (type >= XmlResourceParser.TYPE_INT_DEC && type <= XmlResourceParser.TYPE_INT_COLOR_RGB4) {
                    return String.valueOf(data);
                }
                return String.format("<0x%X, type 0x%02X>", data, type);
        }
    }

    private static String package_(int id) {
        // framework resources live in package 0x01
        return (id >>> 24) == 1 ? "android:" : "";
    }

    private static float complexToFloat(int complex) {
        // Clears the low eight bits, which hold unit and radix, and scales the rest by the
        // multiplier that the radix bits select.
        return (complex & 0xFFFFFF00) * RADIX_MULTS[(complex >> 4) & 3];
    }
}
