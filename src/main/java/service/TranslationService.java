package service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The online translation service. Its address is the setting {@value #SERVER}, a system property
 * such as http://host:port; the request is POST /translate?from=..&to=.. with the text as UTF-8
 * body, and the answer is the translation as UTF-8 text.
 */
public final class TranslationService {
    public static final String SERVER = "translator.server";

    private TranslationService() {
    }

    /** Blocks for the answer; "" on any failure. */
    public static String translate(String text, String from, String to) {
        byte[] answer = post("/translate?from=" + from + "&to=" + to, text);
        // An empty answer decodes to "", so a failure reads the same as an empty translation.
        return new String(answer, StandardCharsets.UTF_8);
    }

    /** POSTs the text to the path on the server; the answer's bytes, or none on any failure. */
    static byte[] post(String path, String text) {
        try {
            // Without the system property the URL is the bare path. That is a
            // MalformedURLException, which ends in the empty answer.
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(System.getProperty(SERVER, "") + path).openConnection();
            // Connecting may take 10 s and each read 30 s. A timeout is an IOException and gives
            // the empty answer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return new byte[0];
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            return new byte[0];
        }
    }
}
