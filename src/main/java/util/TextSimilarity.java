package util;

/**
 * How alike two texts are, from their edit distance.
 */
public final class TextSimilarity {
    private TextSimilarity() {
    }

    /** 1 for equal texts, down to 0 when no character of the longer text can be kept. */
    public static double compare(String a, String b) {
        int longer = Math.max(a.length(), b.length());
        if (longer == 0) return 1;
        // This computes the edit distance with two rows of b's length plus one. The rows swap
        // after each pass, so previous holds the final row.
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int replace = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(replace, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // For example, "kitten" and "sitting" have distance 3 and longer 7, which gives 1 - 3/7 ≈
        // 0.571.
        return 1 - (double) previous[b.length()] / longer;
    }
}
