package H2;

/**
 * Stand-in for the text recognizer's options (an outside library that can't be had here);
 * {@link #d} is the default set, the only one used.
 */
public class a_2 {
    public static final a_2 d = new a_2();

    private a_2() {
    }
}
