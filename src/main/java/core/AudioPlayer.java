package core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * The app's one audio player: it plays clips one after another in the order they are given, on
 * MediaPlayer, from the main thread. It may be called from any thread.
 */
public final class AudioPlayer {
    private static AudioPlayer instance;

    private final File dir;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> waiting = new ArrayDeque<>();
    @Nullable
    private MediaPlayer current;
    @Nullable
    private File currentFile;
    private boolean busy;
    /** Counts the stops, so that a start posted before a stop does not run after it. */
    private int generation;

    private AudioPlayer(Context context) {
        dir = context.getCacheDir();
    }

    public static synchronized AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context.getApplicationContext());
        }
        return instance;
    }

    /** True while a clip plays or waits. */
    public synchronized boolean isBusy() {
        return busy;
    }

    /** Adds the clip behind those waiting and starts playing when idle. */
    public synchronized void enqueue(byte[] audio) {
        // An empty clip is ignored, so it never makes the player busy.
        if (audio.length == 0) return;
        waiting.add(audio);
        if (!busy) {
            busy = true;
            // This is the generation at posting time. A stop() before the post runs makes
            // playNext() drop the post.
            int started = generation;
            main.post(() -> playNext(started));
        }
    }

    /** Plays the clip as soon as the ones before it have finished, cutting none of them off. */
    public void play(byte[] audio) {
        enqueue(audio);
    }

    /** Stops what plays and drops what waits. */
    public synchronized void stop() {
        generation++;
        waiting.clear();
        busy = false;
        release();
    }

    /**
     * This runs on the main thread. It frees the finished clip's player and temp file before
     * taking the next clip. An empty queue clears busy.
     */
    private synchronized void playNext(int started) {
        if (started != generation) return;
        release();
        byte[] clip = waiting.poll();
        if (clip == null) {
            busy = false;
            return;
        }
        MediaPlayer player = new MediaPlayer();
        current = player;
        try {
            currentFile = File.createTempFile("clip", ".wav", dir);
            try (FileOutputStream out = new FileOutputStream(currentFile)) {
                out.write(clip);
            }
            player.setDataSource(currentFile.getPath());
            player.setOnCompletionListener(done -> {
                synchronized (this) {
                    // Only the current player may move the queue on. A completion from a player
                    // that stop() or a later clip has already released is ignored.
                    if (done == current) playNext(generation);
                }
            });
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // A clip that cannot be written or played is skipped and the next is tried at once, so
            // one bad clip does not stall the queue.
            Log.e("AudioPlayer", "Cannot play a clip", e);
            playNext(started);
        }
    }

    private void release() {
        if (current != null) {
            current.release();
            current = null;
        }
        if (currentFile != null) {
            currentFile.delete();
            currentFile = null;
        }
    }
}
