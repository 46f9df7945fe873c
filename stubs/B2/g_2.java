package B2;

/**
 * Stand-in for the on-device translator's options (an outside library that can't be had here):
 * the source and target language codes, built with {@link a_2}.
 */
public class g_2 {
    final String source;
    final String target;

    private g_2(String source, String target) {
        this.source = source;
        this.target = target;
    }

    /** The options' builder: b sets the source language, c the target, a builds. */
    public static class a_2 {
        private String source;
        private String target;

        public a_2 b(String source) {
            this.source = source;
            return this;
        }

        public a_2 c(String target) {
            this.target = target;
            return this;
        }

        public g_2 a() {
            return new g_2(source, target);
        }
    }
}
