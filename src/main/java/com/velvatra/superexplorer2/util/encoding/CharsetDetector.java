package com.velvatra.superexplorer2.util.encoding;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

/**
 * Guesses the charset of bytes seen through {@link #filterStream(InputStream)} or
 * {@link #update(String)}: a byte order mark, then valid UTF-8, then the legacy charset of the
 * user's language if the bytes decode in it.
 */
public class CharsetDetector {
    private static final int MAX_SAMPLE = 64 * 1024;

    private final Charset mSourceCharset;
    private final ByteArrayOutputStream mSample = new ByteArrayOutputStream();
    private Charset mDetected;

    /**
     * @param sourceCharset charset used to turn strings given to {@link #update(String)} back into
     *                      bytes, also the answer for undecidable input; null means UTF-8
     */
    public CharsetDetector(Charset sourceCharset) {
        mSourceCharset = sourceCharset;
    }

    /**
     * Feeds a string, encoded back to bytes with the source charset.
     */
    public void update(String text) {
        if (text == null) {
            return;
        }
        Charset cs = mSourceCharset != null ? mSourceCharset : Charset.forName("UTF-8");
        byte[] bytes = text.getBytes(cs);
        update(bytes, 0, bytes.length);
        // separate the strings so sequences do not run across them
        update(new byte[]{'\n'}, 0, 1);
    }

    public synchronized void update(byte[] data, int offset, int length) {
        int room = MAX_SAMPLE - mSample.size();
        if (room > 0) {
            mSample.write(data, offset, Math.min(room, length));
            mDetected = null;
        }
    }

    /**
     * Stream passing all bytes through while they are fed to the detector.
     */
    public InputStream filterStream(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    update(new byte[]{(byte) b}, 0, 1);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int read = super.read(b, off, len);
                if (read > 0) {
                    update(b, off, read);
                }
                return read;
            }
        };
    }

    public synchronized Charset getDetectedCharset() {
        if (mDetected == null) {
            mDetected = detect(mSample.toByteArray());
        }
        return mDetected;
    }

    public String getDetectedCharsetName() {
        return getDetectedCharset().name();
    }

    private Charset detect(byte[] data) {
        Charset utf8 = Charset.forName("UTF-8");
        Charset fallback = mSourceCharset != null ? mSourceCharset : utf8;
        int n = data.length;

        if (n >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return utf8;
        }
        if (n >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return Charset.forName("UTF-16LE");
        }
        if (n >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return Charset.forName("UTF-16BE");
        }

        boolean highBytes = false;
        for (byte b : data) {
            if ((b & 0x80) != 0) {
                highBytes = true;
                break;
            }
        }
        // plain ASCII fits any of them
        if (!highBytes) {
            return fallback;
        }
        if (decodes(data, utf8)) {
            return utf8;
        }
        Charset legacy = legacyCharset();
        if (legacy != null && decodes(data, legacy)) {
            return legacy;
        }
        if (mSourceCharset != null) {
            return mSourceCharset;
        }
        Charset western = forName("windows-1252");
        return western != null ? western : Charset.forName("ISO-8859-1");
    }

    /**
     * Strict decode; the sample may end inside a multi-byte sequence, which is tolerated.
     */
    private static boolean decodes(byte[] data, Charset charset) {
        for (int cut = 0; cut < 4 && cut < data.length; cut++) {
            try {
                charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data, 0, data.length - cut));
                return true;
            } catch (CharacterCodingException e) {
                if (data.length < MAX_SAMPLE) {
                    // the whole input was seen, a cut end is no excuse
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Usual non-Unicode charset for the user's language, null if there is none.
     */
    private static Charset legacyCharset() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String name;
        if ("ja".equals(lang)) {
            name = "Shift_JIS";
        } else if ("zh".equals(lang)) {
            name = "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) ? "Big5" : "GBK";
        } else if ("ko".equals(lang)) {
            name = "EUC-KR";
        } else if ("ru".equals(lang) || "uk".equals(lang) || "be".equals(lang) || "bg".equals(lang)
                || "sr".equals(lang) || "mk".equals(lang)) {
            name = "windows-1251";
        } else if ("pl".equals(lang) || "cs".equals(lang) || "sk".equals(lang) || "hu".equals(lang)
                || "sl".equals(lang) || "hr".equals(lang) || "ro".equals(lang)) {
            name = "windows-1250";
        } else if ("el".equals(lang)) {
            name = "windows-1253";
        } else if ("tr".equals(lang)) {
            name = "windows-1254";
        } else if ("he".equals(lang) || "iw".equals(lang)) {
            name = "windows-1255";
        } else if ("ar".equals(lang) || "fa".equals(lang)) {
            name = "windows-1256";
        } else if ("th".equals(lang)) {
            name = "TIS-620";
        } else if ("vi".equals(lang)) {
            name = "windows-1258";
        } else {
            name = null;
        }
        return name == null ? null : forName(name);
    }

    private static Charset forName(String name) {
        try {
            return Charset.forName(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
