package F2;

/**
 * Stand-in for the text recognition entry point (an outside library that can't be had here).
 */
public class b_2 {
    private b_2() {
    }

    /** A recognizer with the given options. */
    public static c_2 a(H2.a_2 options) {
        return new c_2();
    }
}
