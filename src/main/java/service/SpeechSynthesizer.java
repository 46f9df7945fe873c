package service;

/**
 * The online speech service, on the same server as {@link TranslationService}: POST
 * /speech?lang=ru|th with the text as body answers with the audio.
 */
public final class SpeechSynthesizer {
    private SpeechSynthesizer() {
    }

    /** Blocks for the audio of the text in "ru" or "th"; an empty array on any failure. */
    public static byte[] synthesize(String lang, String text) {
        // The failure rule and timeouts are post()'s, so a non-200 answer also gives no audio.
        return TranslationService.post("/speech?lang=" + lang, text);
    }
}
