package D2;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the text recognizer's input image (an outside library that can't be had here):
 * the bytes of an image file.
 */
public class a_2 {
    public final byte[] bytes;

    private a_2(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Loads the image behind the uri; IOException when it can't be read. */
    public static a_2 a(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            return new a_2(in.readAllBytes());
        }
    }
}
