package F2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the text recognizer (an outside library that can't be had here): it hands the
 * image on to Debian's tesseract with the Russian and Thai data.
 */
public class c_2 {
    c_2() {
    }

    /** Recognizes the image's text in the background. */
    public Task<a_2> a0(D2.a_2 image) {
        TaskCompletionSource<a_2> recognition = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                recognition.setResult(read(image));
            } catch (Exception e) {
                recognition.setException(e);
            }
        }, "text-recognition").start();
        return recognition.getTask();
    }

    private static a_2 read(D2.a_2 image) throws Exception {
        File file = File.createTempFile("image", ".img");
        try {
            Files.write(file.toPath(), image.bytes);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "rus+tha")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract could not read the image");
            return new a_2(text.trim());
        } finally {
            file.delete();
        }
    }
}
