/*
 * Parses one line of a long-format directory listing into permissions, owner, group, size, name
 * and full path, for RootFile to copy onto itself. A line that fails to parse is logged, leaving
 * the fields unset.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

public class LSEntry {
    private String user;
    private String group;
    private long size;
    private String name;
    private String path;
    private String permissions;

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Tokens are split on whitespace. A numeric second token is treated as a link count, and its
     * presence shifts both the size rule and the date skip. Date tokens are skipped three at a
     * time with a link count and two without, and character devices skip one extra token. Name
     * tokens are joined with single spaces up to "->", so "my file -> /x" yields "my file" and
     * drops the link target. Only the last path segment is kept, except for "/" itself, which
     * becomes the path with an empty name.
     */
    public LSEntry(final String parent, final String line) {

        try {
            final String[] tokens = Utils.whitespace.split(line);

            int current = 0;

            permissions = tokens[current++];

            boolean hasNumberLinks = false;
            try {
                Integer.parseInt(tokens[current]);
                hasNumberLinks = true;
                ++current;

            } catch (NumberFormatException nfe) {
            }

            user = tokens[current++];
            group = tokens[current++];

            // read size for regular files, or when the link count column is present
            if (permissions.charAt(0) == '-' || hasNumberLinks)
                try {
                    size = Long.parseLong(tokens[current++]);
                } catch (NumberFormatException nfe) {
                }
            // Skip date
            if (hasNumberLinks)
                current += 3;
            else
                current += 2;

            // check if it is a CHR
            if (permissions.charAt(0) == 'c')
                current++;


            final StringBuilder nameBuf = new StringBuilder();
            while (current < tokens.length) {
                nameBuf.append(tokens[current]);

                if (current < tokens.length - 1) {
                    if (tokens[current + 1].equals("->")) {
                        current += 2;
                        break;
                    }
                    nameBuf.append(' ');
                }
                current++;
            }

            if (nameBuf.toString().equals("/")) {
                path = nameBuf.toString();
                name = "";
                return;
            }

            name = nameBuf.toString();
            name = name.substring(name.lastIndexOf('/') + 1);

            path = Utils.appendPathSegment(parent, name);
        } catch (Exception e) {
            SELog.w(e);
            SELog.d(line);
        }
    }

    private void extractLinkedPath(String shownName, String buffer) {
    }

    public String getPermissions() {
        return permissions;
    }

    public void setOwners(String owner, String group) {
        this.user = owner;
        this.group = group;
    }

    /**
     * Index 7 is the others-read flag: for "drwxr-xr-x" it is 'r', so this is true.
     */
    public boolean canRead() {
        return permissions.charAt(7) == 'r';
    }

    /**
     * Index 8 is the others-write flag: for "drwxr-xr-x" it is '-', so this is false.
     */
    public boolean canWrite() {
        return permissions.charAt(8) == 'w';
    }

    /**
     * Regular files, block and character devices, pipes and sockets all count as files.
     */
    public boolean isFile() {
        final char c = permissions.charAt(0);
        return c == '-' || c == 'b' || c == 'c' || c == 'p' || c == 's';
    }

    public boolean isDirectory() {
        return permissions.charAt(0) == 'd';
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isLink() {
        return permissions.charAt(0) == 'l';
    }

    public String getOwner() {
        return user;
    }

    public void setPermissions(String po) {
        this.permissions = po;
    }
}
