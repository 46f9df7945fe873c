/*
 * Checks, with no device, where TextSplitter cuts text, how TextSimilarity scores two texts, and
 * that the services answer empty when no server is reached.
 */
package service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import util.TextSimilarity;

/** The rules that translation and speech rest on. */
public class RulesTest {

    @Test
    public void splitCutsAfterWhiteSpaceOrElseAtTheLimitAndJoinsBack() {
        // "один два три" is 12 characters, over the limit of 11, so the first piece ends after the
        // last space, at 9; "три\nчетыре " is exactly 11, so a newline counts as a cut point.
        assertEquals(Arrays.asList("один два ", "три\nчетыре ", "пять"), TextSplitter.split("один два три\nчетыре пять", 11));
        // Text with no white space is cut hard every 4 characters, and text of exactly the limit
        // stays whole.
        assertEquals(Arrays.asList("abcd", "efgh", "ij"), TextSplitter.split("abcdefghij", 4));
        assertEquals(Collections.singletonList("ok"), TextSplitter.split("ok", 2));
        assertTrue(TextSplitter.split("", 5).isEmpty());
        String text = String.join(" ", Collections.nCopies(500, "слово")) + " конец";
        List<String> pieces = TextSplitter.split(text, 200);
        for (String piece : pieces) assertTrue(piece.length() <= 200);
        assertEquals(text, String.join("", pieces));
    }

    @Test
    public void similarityGoesFromNothingAlikeToTheSame() {
        assertEquals(1, TextSimilarity.compare("привет мир", "привет мир"), 0);
        assertEquals(1, TextSimilarity.compare("", ""), 0);
        assertEquals(0, TextSimilarity.compare("мир", "โลก"), 0);
        assertEquals(0, TextSimilarity.compare("", "โลก"), 0);
        // One changed character in ten scores 0.9; one dropped character scores about 0.8, within
        // 0.11.
        assertEquals(0.9, TextSimilarity.compare("abcdefghij", "abcdefghiX"), 1e-9);
        assertEquals(0.8, TextSimilarity.compare("abcdefghij", "bcdefghij"), 0.11);
    }

    @Test
    public void servicesAnswerNothingWhenTheServerIsDown() {
        // An unreachable address and a malformed one both give an empty string or byte array, not
        // an exception.
        System.setProperty(TranslationService.SERVER, "http://127.0.0.1:9");
        assertEquals("", TranslationService.translate("мир", "ru", "th"));
        assertArrayEquals(new byte[0], SpeechSynthesizer.synthesize("ru", "мир"));
        System.setProperty(TranslationService.SERVER, "not a server");
        assertEquals("", TranslationService.translate("мир", "ru", "th"));
    }
}
