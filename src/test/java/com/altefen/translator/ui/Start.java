package com.altefen.translator.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import core.R;
import standin.StandInServer;

/**
 * The app's start, not a test: mvn test -Dtest=Start [-Dtext=...] launches MainActivity from the
 * manifest's launcher intent, or with the text shared into it, prints what the screen shows and
 * saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Starts the local server and sets translator.server to its address; this must happen
        // before the launch, since shared text may be translated at once.
        StandInServer.start();
        // A missing or empty -Dtext launches as from the home screen; any other value arrives as
        // shared text.
        String text = System.getProperty("text", "");
        Intent intent = text.isEmpty() ? Launch.launcher() : Launch.shared(text);
        Activity activity = Launch.start(intent).get();
        Launch.settle();
        System.out.println("Languages: " + Launch.text(activity, R.id.lang1) + " -> " + Launch.text(activity, R.id.lang2));
        System.out.println("Input: " + Launch.text(activity, R.id.input));
        System.out.println("Result: " + Launch.text(activity, R.id.result));
        // The warning is printed only while txt_sim is shown, so its text is not reported when it
        // does not apply.
        if (activity.findViewById(R.id.txt_sim).getVisibility() == View.VISIBLE) {
            System.out.println("Warning: " + Launch.text(activity, R.id.sim_warn));
        }
        View screen = activity.getWindow().getDecorView();
        // The picture takes the decor view's laid-out size, and a zero width or height makes
        // createBitmap throw. NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root under mvn, and
        // each run overwrites the file.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
