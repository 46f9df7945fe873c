package F2;

/**
 * Stand-in for the text recognizer's result (an outside library that can't be had here).
 */
public class a_2 {
    private final String text;

    a_2(String text) {
        this.text = text;
    }

    /** The recognized text. */
    public String a() {
        return text;
    }
}
