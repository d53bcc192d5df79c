/*
 * Narrows BookFileFilter by file name. A name that passes the parent's check must then either
 * contain the token (contains mode) or have a base name before its last dot exactly equal to the
 * token.
 */
package app.core;

import java.io.File;

public class NameMatchFilter extends BookFileFilter {
    private String nameToken;
    private boolean containsMode;

    public NameMatchFilter(boolean containsMode, String nameToken, String[] suffixes, boolean includeDirs) {
        super(suffixes, includeDirs);
        this.nameToken = nameToken;
        this.containsMode = containsMode;
    }

    @Override
    public boolean accept(File parentFile, String fileName) {
        boolean accepted;
        if (accepted = super.accept(parentFile, fileName)) {
            if (containsMode) {
                accepted = fileName.indexOf(this.nameToken) >= 0;
            } else {
                // With the token "book", "book.txt" passes; ".book" fails because the dot is at
                // index 0; "book" fails because it has no dot.
                int idx = fileName.lastIndexOf(".");
                accepted = idx > 0 && ((String) fileName.subSequence(0, idx)).equals(this.nameToken);
            }
        }
        return accepted;
    }
}
