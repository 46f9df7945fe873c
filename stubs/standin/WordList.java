package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-ins: word-by-word translation between Russian and Thai from the short word
 * list words.tsv beside this file, which the translation server stand-in and the on-device
 * translator stand-in share. Words it does not know come back unchanged.
 */
public final class WordList {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+");
    private static final Map<String, String> RU_TH = new HashMap<>();
    private static final Map<String, String> TH_RU = new HashMap<>();

    static {
        try (InputStream in = WordList.class.getResourceAsStream("words.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] pair = line.split("\t");
                RU_TH.put(pair[0], pair[1]);
                TH_RU.put(pair[1], pair[0]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private WordList() {
    }

    public static String translate(String text, String from, String to) {
        Map<String, String> words = "ru".equals(from) && "th".equals(to) ? RU_TH
                : "th".equals(from) && "ru".equals(to) ? TH_RU : new HashMap<>();
        Matcher word = WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (word.find()) {
            String known = words.get(word.group().toLowerCase(Locale.ROOT));
            word.appendReplacement(out, Matcher.quoteReplacement(known != null ? known : word.group()));
        }
        return word.appendTail(out).toString();
    }
}
