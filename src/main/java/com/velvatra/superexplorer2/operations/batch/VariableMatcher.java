/*
 * Maps template variables to the text they produce for one file. Each "%x" variable turns a value
 * of the file (name, extension, parent folder, or a field of its modification time) into text. The
 * counter numbers files in the order they reach it. A caller finds a variable with match and calls
 * apply on the template at the token's index. apply writes the text into the template and returns
 * its length, so the caller can carry on after it. The counter keeps state between calls, so one
 * instance serves one rename run.
 */
package com.velvatra.superexplorer2.operations.batch;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The variables of batch rename templates: "%x" tokens looked up by the character x, and "#",
 * the counter. Each instance has its own counter.
 */
public class VariableMatcher {

    /**
     * LinkedHashMap keeps insertion order, so getAll lists the variables as the constructor adds
     * them: n, e, f, p, #, then the date parts.
     */
    private final Map<String, Variable> mVariables = new LinkedHashMap<>();

    public VariableMatcher() {
        add("n", R.string.batch_var_name, new Value() {
            @Override
            public String of(SEFile file) {
                // A directory keeps its whole name, because a dot in a folder name is not taken as
                // an extension.
                return file.isDirectory() ? file.getName() : Utils.cutExtension(file.getName());
            }
        });
        add("e", R.string.batch_var_extension, new Value() {
            @Override
            public String of(SEFile file) {
                String name = file.getName();
                // "Photo.JPG" has dot 5 and gives "JPG"; ".bashrc" has dot 0 and "README" has dot
                // -1, and both give "".
                int dot = name.lastIndexOf('.');
                // same dot rule as Utils.getExtension, but the case is kept
                return file.isDirectory() || dot <= 0 ? "" : name.substring(dot + 1);
            }
        });
        add("f", R.string.batch_var_full_name, new Value() {
            @Override
            public String of(SEFile file) {
                return file.getName();
            }
        });
        add("p", R.string.batch_var_parent, new Value() {
            @Override
            public String of(SEFile file) {
                String parent = file.getParentPath();
                // A file with no parent path gives "", which apply treats as an empty value.
                return parent == null ? "" : Utils.getNameFromPath(parent);
            }
        });
        // The counter is put directly, not through add, so its pattern is "#" with no '%'.
        mVariables.put("#", new Counter());
        addDate("y", R.string.batch_var_year, "yyyy");
        addDate("m", R.string.batch_var_month, "MM");
        addDate("d", R.string.batch_var_day, "dd");
        addDate("h", R.string.batch_var_hour, "HH");
        addDate("i", R.string.batch_var_minute, "mm");
        addDate("s", R.string.batch_var_second, "ss");
    }

    /**
     * The variable for the character after '%', or for "#"; null when there is none.
     */
    public Variable match(String key) {
        return mVariables.get(key);
    }

    public Collection<Variable> getAll() {
        return mVariables.values();
    }

    private void add(String key, int description, Value value) {
        mVariables.put(key, new TokenVariable("%" + key, description, value));
    }

    /**
     * A part of the file's modification time.
     */
    private void addDate(String key, int description, final String format) {
        add(key, description, new Value() {
            @Override
            public String of(SEFile file) {
                // Locale.US keeps the digits ASCII on any device; the timestamp is read as
                // milliseconds and formatted in the default time zone.
                return new SimpleDateFormat(format, Locale.US).format(new Date(file.getTimestamp()));
            }
        });
    }

    private interface Value {
        String of(SEFile file);
    }

    /**
     * Replaces its two-character token with a value of the file.
     */
    private static class TokenVariable implements Variable {
        private final String mToken;
        private final int mDescription;
        private final Value mValue;

        TokenVariable(String token, int description, Value value) {
            mToken = token;
            mDescription = description;
            mValue = value;
        }

        @Override
        public int apply(StringBuilder pattern, int startIndex, SEFile file) {
            String value = mValue.of(file);
            // 0 lets the caller delete the token
            if (value == null || value.length() == 0) {
                return 0;
            }
            // The token is always two characters here, so "%n.txt" for a file named "a" becomes
            // "a.txt", and apply returns 1.
            pattern.replace(startIndex, startIndex + mToken.length(), value);
            return value.length();
        }

        @Override
        public String describe() {
            return mToken + "  " + ResUtils.getString(mDescription);
        }

        @Override
        public String pattern() {
            return mToken;
        }
    }

    /**
     * "#": the number of the file, starting at 1 and counting up with each new file. A run of
     * '#' gives the width, zero-padded: "###" gives "007".
     */
    private static class Counter implements Variable {
        private int mCount;
        private SEFile mLastFile;

        @Override
        public int apply(StringBuilder pattern, int startIndex, SEFile file) {
            // The counter rises only when the file object changes (reference comparison). Several
            // '#' groups in one template therefore share a number for the same file.
            if (file != mLastFile) {
                mLastFile = file;
                mCount++;
            }
            // The width is the length of the '#' run that starts at startIndex.
            int end = startIndex;
            while (end < pattern.length() && pattern.charAt(end) == '#') {
                end++;
            }
            // With count 7, "###" builds "%03d" and gives "007". With count 1234, "##" gives
            // "1234": the number is padded but never cut.
            String value = String.format(Locale.US, "%0" + (end - startIndex) + "d", mCount);
            pattern.replace(startIndex, end, value);
            // The inserted length can differ from the run it replaced, so the caller uses this to
            // continue.
            return value.length();
        }

        @Override
        public String describe() {
            return "#  " + ResUtils.getString(R.string.batch_var_counter);
        }

        @Override
        public String pattern() {
            return "#";
        }
    }
}
