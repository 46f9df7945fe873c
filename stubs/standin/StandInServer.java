package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the online translation and speech servers, which can't be had here: a small HTTP
 * server on 127.0.0.1, on the JDK alone. POST /translate?from=..&to=.. translates the body word by
 * word with {@link WordList}; POST /speech?lang=ru|th hands the body on to Debian's espeak-ng and
 * answers with its WAV. {@link #start()} points the app's setting translator.server at it.
 */
public final class StandInServer {
    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once for this process and returns its address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/translate", exchange -> answer(exchange, () -> {
                Map<String, String> query = query(exchange);
                return WordList.translate(body(exchange), query.get("from"), query.get("to"))
                        .getBytes(StandardCharsets.UTF_8);
            }));
            server.createContext("/speech", exchange -> answer(exchange,
                    () -> speak(query(exchange).get("lang"), body(exchange))));
            server.start();
        }
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("translator.server", address);
        return address;
    }

    private interface Answer {
        byte[] get() throws IOException, InterruptedException;
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        try {
            byte[] bytes = answer.get();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] speak(String lang, String text) throws IOException, InterruptedException {
        Process espeak = new ProcessBuilder("espeak-ng", "-v", lang, "--stdout", "--stdin")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = espeak.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] wav = espeak.getInputStream().readAllBytes();
        if (espeak.waitFor() != 0) throw new IOException("espeak-ng failed");
        return wav;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return query;
    }
}
