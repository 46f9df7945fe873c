/*
 * Tests the media paths of the main screen under Robolectric: spoken output of the input and the
 * result, voice input, text read from a picked image, and a refused camera permission. Each test
 * launches MainActivity as the launcher would. It acts on the views or calls the activity's
 * callbacks directly, then runs the main looper and waits for the app's background threads.
 * Finally it checks the input and result fields, the clips the player opened, or the latest toast.
 */
package com.altefen.translator.ui;

import static com.altefen.translator.ui.Launch.settle;
import static com.altefen.translator.ui.Launch.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import core.AudioPlayer;
import core.R;
import service.SpeechSynthesizer;
import service.TextSplitter;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The bytes of each clip a shadow MediaPlayer opened, in opening order; startedAt holds the
     * matching uptime in milliseconds at the same index.
     */
    private final List<byte[]> played = new ArrayList<>();
    private final List<Long> startedAt = new ArrayList<>();

    /**
     * Runs before every test, so the translation and speech requests the app sends find
     * StandInServer started.
     */
    @Before
    public void server() throws Exception {
        StandInServer.start();
    }

    /** Each clip that the player opens is recorded, and lasts one second. */
    private void recordPlayer() {
        // The shadow asks this provider for each data source set on a player. AudioPlayer sets the
        // path of a temp file, so the clip's bytes are read here, before release deletes that
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                played.add(Files.readAllBytes(new File((String) ReflectionHelpers.getField(source, "dataSource")).toPath()));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            startedAt.add(SystemClock.uptimeMillis());
            // A duration of 1000 ms with no preparation delay. The shadow completes playback once
            // the looper clock has passed the duration, and completion is what starts the next
            // clip.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /**
     * Advances the paused main-looper clock in 100 ms steps until the given number of clips has
     * been opened, or a minute has passed. The sleeps give background threads real time to post.
     * The final two seconds let the last clip finish, so the player can go idle.
     */
    private void playUntil(int clips) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (played.size() < clips && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void speakingPlaysEveryChunkInOrderAndClearStopsIt() throws Exception {
        MainActivity activity = Launch.<MainActivity>start(Launch.launcher()).get();
        recordPlayer();
        // Sixty six-letter words joined by spaces make 419 characters. Cut at whitespace, they
        // become pieces of 196, 196 and 27 characters, so speaking takes three requests and three
        // clips.
        String typed = String.join(" ", Collections.nCopies(60, "привет"));
        ((EditText) activity.findViewById(R.id.input)).setText(typed);
        activity.findViewById(R.id.favorite).performClick();
        settle();
        // sound1 speaks the input in the source language, Russian by default, one piece per clip.
        activity.findViewById(R.id.sound1).performClick();
        List<String> chunks = TextSplitter.split(typed, 200);
        assertEquals(3, chunks.size());
        playUntil(chunks.size());
        assertEquals(chunks.size(), played.size());
        for (int i = 0; i < chunks.size(); i++) {
            // Each clip must equal the speech answer for its own piece, in order. Each must also
            // start at least one clip length (1000 ms) after the one before, so no clip was cut
            // off.
            assertArrayEquals(SpeechSynthesizer.synthesize("ru", chunks.get(i)), played.get(i));
            if (i > 0) assertTrue(startedAt.get(i) - startedAt.get(i - 1) >= 1000);
        }
        // Once the queue has drained, playNext has cleared the busy flag.
        assertFalse(AudioPlayer.getInstance(activity).isBusy());

        played.clear();
        activity.findViewById(R.id.sound2).performClick();
        playUntil(chunks.size());
        // Only the first piece of the result is compared, with Thai as the language.
        assertArrayEquals(SpeechSynthesizer.synthesize("th", TextSplitter.split(text(activity, R.id.result), 200).get(0)), played.get(0));
        // enqueue sets busy synchronously before anything is posted, so clear can be tested
        // against a busy player without idling the looper.
        AudioPlayer.getInstance(activity).enqueue(played.get(0));
        assertTrue(AudioPlayer.getInstance(activity).isBusy());
        activity.findViewById(R.id.clear_button).performClick();
        // Clear must leave the player idle at once: the waiting clip is dropped, and the start
        // already posted for it no longer matches the generation.
        assertFalse(AudioPlayer.getInstance(activity).isBusy());
    }

    @Test
    public void voiceInputAsksInTheSourceLanguageAndTranslatesTheAnswer() throws Exception {
        MainActivity activity = Launch.<MainActivity>start(Launch.launcher()).get();
        // With the default direction, the recognizer is asked for Russian.
        activity.findViewById(R.id.speech_btn).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("ru-RU", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("я люблю собака")));
        // Robolectric hands this answer to the activity's result callback as the recognizer would.
        // The first result becomes the input and is translated.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
        settle();
        assertEquals("я люблю собака", text(activity, R.id.input));
        assertEquals("ฉัน รัก สุนัข", text(activity, R.id.result));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textFromAGalleryImageIsTranslated() throws Exception {
        // NATIVE graphics mode draws real pixels, so text recognition can read them. The 80-pixel
        // text on a white 900 by 200 canvas, with its baseline at 130, stays inside the image.
        Bitmap image = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(80);
        canvas.drawText("Привет мир", 40, 130, paint);
        File file = File.createTempFile("words", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = Launch.<MainActivity>start(Launch.launcher()).get();
        activity.findViewById(R.id.voice_btn2).performClick();
        // The sheet is shown by a fragment transaction, which runs only once the main looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        ImageSourceBottomSheet sheet = (ImageSourceBottomSheet)
                activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        // Choosing the gallery hands SOURCE_GALLERY to the activity and dismisses the sheet; the
        // activity then starts a pick request.
        sheet.requireView().findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked image arrives as a file URI, as a gallery would return it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        assertEquals("Привет мир", text(activity, R.id.input));
        assertEquals("สวัสดี โลก", text(activity, R.id.result));

        // The pick request is reused with a file that does not exist; loading must fail with a
        // toast, not an exception.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/none.png"))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The image could not be loaded: "));
    }

    @Test
    public void aDeniedCameraPermissionToasts() throws Exception {
        MainActivity activity = Launch.<MainActivity>start(Launch.launcher()).get();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Called directly rather than through the sheet. With the permission denied, the activity
        // must request it instead of opening the camera.
        activity.onImageSourceSelected(ImageSourceBottomSheet.SOURCE_CAMERA);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered by hand, with every listed permission denied, under the request
        // code the activity used.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
    }
}
