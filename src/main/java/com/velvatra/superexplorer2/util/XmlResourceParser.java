/*
 * Reads binary XML as a stream of little-endian ints through IntReader. The first next() checks
 * the file header and loads the string pool. Each later call reads chunk headers, skips
 * resource-id and unknown chunks by their size, and stores the fields of the next namespace, tag
 * or text chunk as string-pool indexes. The getters resolve those indexes through the StringBlock,
 * so they describe the node last returned by next.
 */
package com.velvatra.superexplorer2.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull parser for Android binary XML (compiled AndroidManifest.xml and other res/xml files).
 * Only the chunks such files hold are read: file header, string pool, resource map and the
 * namespace, tag and text nodes.
 */
class XmlResourceParser {
    /**
     * next() never returns START_DOCUMENT; it is only the state before the first call.
     */
    static final int START_DOCUMENT = 0;
    static final int END_DOCUMENT = 1;
    static final int START_TAG = 2;
    static final int END_TAG = 3;
    static final int TEXT = 4;
    static final int START_NAMESPACE = 5;
    static final int END_NAMESPACE = 6;

    private static final int CHUNK_XML_FILE = 0x00080003;
    private static final int CHUNK_RESOURCE_IDS = 0x00080180;
    private static final int CHUNK_START_NAMESPACE = 0x00100100;
    private static final int CHUNK_END_NAMESPACE = 0x00100101;
    private static final int CHUNK_START_TAG = 0x00100102;
    private static final int CHUNK_END_TAG = 0x00100103;
    private static final int CHUNK_TEXT = 0x00100104;

    // typed value types
    static final int TYPE_NULL = 0x00;
    static final int TYPE_REFERENCE = 0x01;
    static final int TYPE_ATTRIBUTE = 0x02;
    static final int TYPE_STRING = 0x03;
    static final int TYPE_FLOAT = 0x04;
    static final int TYPE_DIMENSION = 0x05;
    static final int TYPE_FRACTION = 0x06;
    static final int TYPE_INT_DEC = 0x10;
    static final int TYPE_INT_HEX = 0x11;
    static final int TYPE_INT_BOOLEAN = 0x12;
    static final int TYPE_INT_COLOR_ARGB8 = 0x1c;
    static final int TYPE_INT_COLOR_RGB4 = 0x1f;

    private IntReader mReader;
    /**
     * Loaded on the first next(); the getters need it, so they work only after that call.
     */
    private StringBlock mStrings;
    private int mEvent = START_DOCUMENT;
    private boolean mStarted;

    // current node
    private int mNamespaceUri;
    private int mName;
    private int mPrefix;
    private int mText;
    /**
     * Five ints per attribute: namespace, name, raw value, value type in the top byte, and value
     * data.
     */
    private int[] mAttributes = new int[0];

    /**
     * Reads the next int and fails unless it is the expected chunk type.
     */
    static void readCheckType(IntReader reader, int expectedType) throws IOException {
        int type = reader.readInt();
        if (type != expectedType) {
            throw new IOException("Expected chunk of type 0x" + Integer.toHexString(expectedType)
                    + ", read 0x" + Integer.toHexString(type) + ".");
        }
    }

    XmlResourceParser(InputStream stream) {
        mReader = new IntReader(stream);
    }

    void close() throws IOException {
        mReader.close();
    }

    /**
     * Advances to the next event and returns it.
     */
    int next() throws IOException {
        if (!mStarted) {
            mStarted = true;
            // The file header type and size take two ints before the string pool starts.
            readCheckType(mReader, CHUNK_XML_FILE);
            /* file size */ mReader.readInt();
            mStrings = StringBlock.read(mReader);
        }
        // Calls after the end keep returning END_DOCUMENT without reading.
        if (mEvent == END_DOCUMENT) {
            return mEvent;
        }
        while (true) {
            int type;
            try {
                // Only an end of stream at a chunk boundary ends the document; an end inside a
                // chunk propagates as EOFException.
                type = mReader.readInt();
            } catch (java.io.EOFException e) {
                mEvent = END_DOCUMENT;
                return mEvent;
            }
            int chunkSize = mReader.readInt();
            if (type == CHUNK_RESOURCE_IDS) {
                // The size must cover at least the two header ints and be a whole number of ints,
                // or the skip count would be negative or misaligned.
                if (chunkSize < 8 || (chunkSize % 4) != 0) {
                    throw new IOException("Invalid resource ids size (" + chunkSize + ").");
                }
                // The type and size ints are already read, so a chunk of 24 bytes skips 4 more
                // ints.
                mReader.skipInts(chunkSize / 4 - 2);
                continue;
            }
            if (type < CHUNK_START_NAMESPACE || type > CHUNK_TEXT) {
                // unknown chunk, skip its body
                if (chunkSize < 8 || (chunkSize % 4) != 0) {
                    throw new IOException("Invalid chunk size (" + chunkSize + ").");
                }
                mReader.skipInts(chunkSize / 4 - 2);
                continue;
            }
            /* line number */ mReader.readInt();
            /* comment */ mReader.readInt();
            switch (type) {
                case CHUNK_START_NAMESPACE:
                case CHUNK_END_NAMESPACE:
                    mPrefix = mReader.readInt();
                    mNamespaceUri = mReader.readInt();
                    mEvent = type == CHUNK_START_NAMESPACE ? START_NAMESPACE : END_NAMESPACE;
                    return mEvent;
                case CHUNK_START_TAG: {
                    mNamespaceUri = mReader.readInt();
                    mName = mReader.readInt();
                    int attrStartAndSize = mReader.readInt();
                    // Only the low 16 bits hold the count.
                    int attrCount = mReader.readInt() & 0xFFFF;
                    /* class and style index */ mReader.readInt();
                    mAttributes = mReader.readIntArray(attrCount * 5);
                    // skip what the chunk holds beyond the known layout
                    int read = 9 + attrCount * 5;
                    if (chunkSize / 4 > read) {
                        mReader.skipInts(chunkSize / 4 - read);
                    }
                    mEvent = START_TAG;
                    return mEvent;
                }
                case CHUNK_END_TAG:
                    mNamespaceUri = mReader.readInt();
                    mName = mReader.readInt();
                    mEvent = END_TAG;
                    return mEvent;
                case CHUNK_TEXT:
                    mText = mReader.readInt();
                    /* typed value */ mReader.readInt();
                    // The second int of the text chunk's typed value, discarded like the first.
                    mReader.readInt();
                    mEvent = TEXT;
                    return mEvent;
            }
        }
    }

    String getName() {
        return mStrings.getString(mName);
    }

    String getText() {
        return mStrings.getString(mText);
    }

    String getNamespacePrefix() {
        return mStrings.getString(mPrefix);
    }

    String getNamespaceUri() {
        return mStrings.getString(mNamespaceUri);
    }

    int getAttributeCount() {
        // Zero before the first start tag, since mAttributes starts empty; end tags leave the
        // previous tag's attributes in place.
        return mAttributes.length / 5;
    }

    String getAttributeNamespace(int index) {
        return mStrings.getString(mAttributes[index * 5]);
    }

    String getAttributeName(int index) {
        return mStrings.getString(mAttributes[index * 5 + 1]);
    }

    /** Raw string value, null when the attribute is typed. */
    String getAttributeRawValue(int index) {
        return mStrings.getString(mAttributes[index * 5 + 2]);
    }

    int getAttributeValueType(int index) {
        // The type sits in the top byte; the remaining bits of that int are not used here.
        return mAttributes[index * 5 + 3] >>> 24;
    }

    int getAttributeValueData(int index) {
        // The raw 32-bit value, which XmlManifestReader interprets according to the type.
        return mAttributes[index * 5 + 4];
    }

    String getString(int index) {
        return mStrings.getString(index);
    }
}
