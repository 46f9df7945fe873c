package service;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a text into pieces of limited length for requests that take only so much at once.
 */
public final class TextSplitter {
    private TextSplitter() {
    }

    /**
     * Pieces of at most max characters that, joined, give the text back. A piece ends after the
     * last white space that fits, or at max characters where none does. An empty text gives none.
     */
    public static List<String> split(String text, int max) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        while (text.length() - start > max) {
            int end = start + max;
            // Steps back to just after the last white space in the window. For example, max 5 and
            // "abc defgh" give "abc " and "defgh".
            int cut = end;
            while (cut > start && !Character.isWhitespace(text.charAt(cut - 1))) cut--;
            // With no white space in the window, a word longer than max is cut hard at max.
            if (cut == start) cut = end;
            pieces.add(text.substring(start, cut));
            start = cut;
        }
        if (start < text.length()) pieces.add(text.substring(start));
        return pieces;
    }
}
