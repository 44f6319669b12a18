package com.velvatra.superexplorer2.operations.batch;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a new name by expanding variables in the template, then applies the optional
 * find/replace.
 */
public class BatchRenameProcessor {

    private String template;
    private VariableMatcher variableMatcher;

    private Pattern pattern;
    private String replacement;

    public BatchRenameProcessor(String pattern) {
        template = pattern;
        variableMatcher = new VariableMatcher();
    }

    /**
     * Replaces matched text in the file name with the new text.
     * @param match Pattern to match
     * @param replacement The replacement text
     * @param isRegex Whether to treat match as regex
     */
    public void replaceText(String match, String replacement, boolean isRegex) {
        if (isRegex) {
            // An invalid regex makes Pattern.compile throw PatternSyntaxException. Non-regex text
            // is quoted so characters like '.' match literally.
            pattern = Pattern.compile(match);
        } else {
            pattern = Pattern.compile(Pattern.quote(match));
        }

        this.replacement = isRegex ? replacement : Matcher.quoteReplacement(replacement);
    }

    public String process(SEFile file) {
        StringBuilder newName = new StringBuilder(template);
        String oldName;
        Variable matched;
        int retIdx;

        for (int i = 0; i < newName.length(); i++) {
            matched = null;
            char ch = newName.charAt(i);

            // '%' is looked up by the single character after it, and a trailing '%' stays as is.
            // '#' is looked up by itself.
            if (ch == '%' && (i + 1 < newName.length())) {
                matched = variableMatcher.match(newName.substring(i + 1, i + 2));
            } else if (ch == '#') {
                matched = variableMatcher.match(newName.substring(i, i + 1));
            }

            if (matched != null && (retIdx = matched.apply(newName, i, file)) != 0) {
                // apply returns how many characters it wrote. For example, 3 gives i += 2, and the
                // loop's i++ then lands just past them. A return of 0 deletes two characters at i.
                i += retIdx - 1;
            } else if (matched != null) {
                newName.delete(i, i + 2);
                // the text after the token moved to i, so it is read again
                i--;
            }
        }

        Matcher matcher;
        if (pattern != null) {
            // If the template expands to nothing, the replacement is applied to the original file
            // name.
            oldName = (newName.length() == 0)? file.getName() : newName.toString();
            matcher = pattern.matcher(oldName);

            // replaceAll treats '$' and '\' in the replacement specially, so plain-text
            // replacements are quoted in replaceText.
            return matcher.replaceAll(replacement);
        }

        return newName.toString();
    }

}
