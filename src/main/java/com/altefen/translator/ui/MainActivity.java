/*
 * A two-way Russian and Thai translation screen that takes text from typing, the clipboard, share
 * and process-text intents, speech recognition and recognized images, and sends it all through
 * translateText. translateText cancels the previous request held in task, then starts a
 * TranslationTask that splits the text into 2000-character chunks, translates each one through
 * TranslationService and appends each result to the result view on the UI thread. When the task
 * finishes, it updates the similarity warning and records the pair in historyPanel. The direction
 * is shared state: currentLang is 0 for Russian to Thai and any other value for Thai to Russian,
 * mirrored in Prefs and in the lang1/lang2 labels. The activity also plays synthesized speech on
 * executor, forwards lifecycle events to the ad manager and decides which rating or promo dialog
 * to show at launch.
 */
package com.altefen.translator.ui;

import core.AudioPlayer;
import core.R;

import util.AppDialog;
import util.AppUsageTracker;
import util.Prefs;
import util.TextSimilarity;
import util.TranslationTask;

import service.HistoryPanel;
import service.SpeechSynthesizer;
import service.TextSplitter;
import service.TranslationService;

import app.ads.AdsManager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener, ImageSourceBottomSheet.Listener {

    /**
     * Cached thread pool created in onCreate. speakText uses it to synthesize audio off the UI
     * thread, and onDestroy shuts it down, waiting up to one second.
     */
    @Nullable
    private ExecutorService executor;
    /**
     * The latest translation request. hideResult cancels it before translateText replaces it, and
     * appendTranslation checks its own isCancelled, so chunks from a superseded request stop being
     * appended.
     */
    @Nullable
    private TranslationTask task;
    /**
     * Request codes that onRequestPermissionsResult uses to pick which action to resume after the
     * user answers the permission dialog.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 100;
    public static final int REQUEST_STORAGE_PERMISSION = 101;
    /**
     * Order matters: onRequestPermissionsResult reads grantResults[0] as the camera and
     * grantResults[1] as storage, matching requiredPermissions as built in initPermissionLists.
     */
    private String[] requiredPermissions;
    private String[] storagePermissions;
    /**
     * The float TranslateAnimation constructor takes pixel offsets, so the labels slide by 100 px
     * over 150 ms.
     */
    public static final int SLIDE_DISTANCE = 100;
    public static final int SLIDE_DURATION = 150;
    /**
     * Set by captureImage to the reserved MediaStore entry, or by the gallery result to the picked
     * image; recognizeImageText reads it. It is never cleared, so it holds the last image used.
     */
    private Uri imageUri = null;

    private TextView lang1;
    private TextView lang2;
    private ImageButton langSwap;
    private EditText input;
    private ImageButton clearButton;
    private ImageButton copyWord;
    private ImageButton sound1;
    private TextView result;
    private ImageButton copyResult;
    private ImageButton sound2;
    private ImageButton shareResult;
    private ImageButton favorite;
    ImageButton speechBtn;
    private ProgressBar progress;
    private Button simWarn;
    private LinearLayout txtSim;
    private ImageButton bottomSheetBtn;

    @Nullable
    private AdsManager adManager;
    @Nullable
    private InputMethodManager inputMethodManager;
    private HistoryPanel historyPanel;

    /**
     * Registered in onCreate through registerSpeechLauncher; onSpeechResult receives the
     * recognizer's answer.
     */
    private ActivityResultLauncher<Intent> speechLauncher;
    /**
     * 0 means Russian source and Thai target, any other value the reverse. It is loaded from Prefs
     * in onCreate and after each swap, and overwritten from the saved bundle in
     * onRestoreInstanceState.
     */
    private int currentLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Routes the volume keys to the media stream, the stream the synthesized speech is heard
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        executor = Executors.newCachedThreadPool();

        // Initialize UI components FIRST
        input = findViewById(R.id.input);
        clearButton = findViewById(R.id.clear_button);
        speechBtn = findViewById(R.id.speech_btn);
        sound1 = findViewById(R.id.sound1);
        result = findViewById(R.id.result);
        copyResult = findViewById(R.id.copy_result);
        sound2  = findViewById(R.id.sound2);
        shareResult = findViewById(R.id.share_result);
        favorite = findViewById(R.id.favorite);
        simWarn = findViewById(R.id.sim_warn);
        // ORs in the underline flag so the button's existing paint flags are kept.
        simWarn.setPaintFlags(simWarn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSim = findViewById(R.id.txt_sim);
        bottomSheetBtn = findViewById(R.id.voice_btn2);
        progress = findViewById(R.id.progress);
        copyWord = findViewById(R.id.copy_input);
        
        copyWord.setOnClickListener(this);
        lang1 = findViewById(R.id.lang1);
        lang2 = findViewById(R.id.lang2);
        langSwap = findViewById(R.id.lang_swap);
        langSwap.setOnClickListener(this::onSwapButtonClick);
        LinearLayout langLayout = findViewById(R.id.lang_layout);
        langLayout.setOnClickListener(this::onSwapLayoutClick);
        Toolbar bar = findViewById(R.id.toolbar);
        setSupportActionBar(bar);

        currentLang = Prefs.getLangId(this);

        // Direction 0 puts Russian on the left label and Thai on the right. getLangName resolves
        // the lang_ru and lang_th string resources.
        if (currentLang == 0) {
            lang1.setText(getLangName("ru"));
            lang2.setText(getLangName("th"));
        } else {
            lang1.setText(getLangName("th"));
            lang2.setText(getLangName("ru"));
        }
        inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The result actions stay hidden until a translation arrives; appendTranslation or
        // showTranslation reveals them.
        copyResult.setVisibility(View.GONE);
        shareResult.setVisibility(View.GONE);
        sound1.setVisibility(View.GONE);
        sound2.setVisibility(View.GONE);
        copyResult.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        shareResult.setOnClickListener(this);
        speechBtn.setOnClickListener(this);
        sound1.setOnClickListener(this);
        sound2.setOnClickListener(this);
        favorite.setOnClickListener(this);
        txtSim.setOnClickListener(this);
        bottomSheetBtn.setOnClickListener(this);

        // Toggles the input controls on every edit. Empty input turns the clear button into a
        // paste button and shows the speech and image-source buttons. Non-empty input shows the
        // clear icon and the copy button and hides the input-source buttons. Any edit hides the
        // similarity warning, because it was computed for the previous text.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (input.getText().toString().isEmpty()) {
                    clearButton.setImageResource(R.drawable.ic_paste);
                    favorite.setVisibility(View.VISIBLE);
                    copyWord.setVisibility(View.GONE);
                    bottomSheetBtn.setVisibility(View.VISIBLE);
                    speechBtn.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setImageResource(R.drawable.ic_clear);
                    favorite.setVisibility(View.VISIBLE);
                    copyWord.setVisibility(View.VISIBLE);
                    bottomSheetBtn.setVisibility(View.GONE);
                    speechBtn.setVisibility(View.GONE);
                }
                txtSim.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only the key-down of Enter is consumed. Returning true there, even for empty input,
        // keeps the field from handling that Enter; every other key passes through.
        input.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                String txt = input.getText().toString();
                if (!txt.isEmpty()) {
                    translateText(txt);
                }
                return true;
            }
            return false;
        });
        // Registration must happen before the activity reaches STARTED, which is why it runs here
        // in onCreate and the two image launchers are field initializers.
        registerSpeechLauncher();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Text shared into the app as plain text is placed in the input and translated at once; a
        // null EXTRA_TEXT is ignored inside handleSharedText.
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            handleSharedText(intent);
        }
        // Until the rating is done, the rating dialog appears only after any postponement has
        // expired. Afterwards, the promo prompt appears on every launch until it was followed or
        // cancelled.
        if (!Prefs.isRatingDone(this)) {
            if (shouldShowRatingPrompt()) {
                showRatingDialog();
            }
        } else if (!Prefs.isRatingPromptShown(this)) {
            showRatePrompt();
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        initAdManager();
        // syncState runs after the listener is added so the toolbar icon matches the drawer's
        // current state; the arrow drawable is then tinted white.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, bar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        toggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this,
                android.R.color.white));
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Posted with a 200 ms delay rather than called now, so focusing and showing the keyboard
        // happen after onCreate has returned.
        if (Prefs.shouldFocusInput(this)) {
            input.postDelayed(this::focusInputWithKeyboard, 200);
        }
        
        // Apply text size to input and result fields
        int textSize = Prefs.getTextSize(this);
        input.setTextSize(textSize);
        result.setTextSize(textSize);
        // Text picked through the system text-selection menu arrives as EXTRA_PROCESS_TEXT and is
        // translated just like shared text.
        handleProcessText();
        // Constructed for its side effects only; the instance is not kept.
        new AppUsageTracker(this);
        setupBackNavigation();
        // With auto-translate enabled, the drawer's clear-history entry is hidden.
        if (Prefs.isAutoTranslateEnabled(this)) {
            navigationView.getMenu().findItem(R.id.nav_clear_history).setVisible(false);
        }
        historyPanel = new HistoryPanel(this, findViewById(R.id.history_panel));
        // Hide bottomSheetBtn initially
        hideBottomSheetButton();
        // This also calls createTextRecognizer, but the recognizer it returns is discarded. A new
        // one is built per image in recognizeImageText.
        initPermissionLists();
    }

    private void initAdManager() {
        // Get the FrameLayout from the layout
        FrameLayout adContainer = findViewById(R.id.ad_container);
        // Initialize AdsManager with the container
        adManager = new AdsManager(this, adContainer);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Text is restored first, which fires the TextWatcher. The visibility array applied
        // afterwards therefore overrides what the watcher chose. Any exception is only printed, so
        // the steps after the failing one are skipped and the screen keeps its partly restored
        // state.
        try {
            // Restore text fields
            String inputText = savedInstanceState.getString("input_text", "");
            String resultText = savedInstanceState.getString("output_text", "");
            input.setText(inputText);
            result.setText(resultText);
            
            // Button visibility state will be handled by TextWatcher after restoring text
            
            currentLang = savedInstanceState.getInt("current_lang_id", 0);
            
            // Restore button visibility states as additional check
            int[] visibility = savedInstanceState.getIntArray("button_visibility");
            // The array order must match onSaveInstanceState exactly: sound1, favorite,
            // copyResult, sound2, shareResult, copyWord, bottomSheetBtn, speechBtn. A shorter array
            // is ignored as a whole.
            if (visibility != null && visibility.length >= 8) {
                sound1.setVisibility(visibility[0]);
                favorite.setVisibility(visibility[1]);
                copyResult.setVisibility(visibility[2]);
                sound2.setVisibility(visibility[3]);
                shareResult.setVisibility(visibility[4]);
                copyWord.setVisibility(visibility[5]);
                bottomSheetBtn.setVisibility(visibility[6]);
                speechBtn.setVisibility(visibility[7]);
            }
            
            // Restore language names
            String lang1Text = savedInstanceState.getString("lang1_text");
            String lang2Text = savedInstanceState.getString("lang2_text");

            if (null != lang1Text && null != lang2Text) {
                lang1.setText(lang1Text);
                lang2.setText(lang2Text);
            }
            
            // Set clear button icon based on input text state
            if (!inputText.isEmpty()) {
                clearButton.setImageResource(R.drawable.ic_clear);
            } else {
                clearButton.setImageResource(R.drawable.ic_paste);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupBackNavigation() {
        // Enabled callback tied to this activity's lifecycle. Back closes an open start drawer
        // first; otherwise it finishes the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void initPermissionLists() {
        // Consumed by requestCameraPermission and requestStoragePermission. WRITE_EXTERNAL_STORAGE
        // is requested even on Android 11 and later, but only the results below Android 11 are
        // checked.
        requiredPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        storagePermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        createTextRecognizer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys and the visibility order must match onRestoreInstanceState exactly. The labels
        // are saved as their displayed text, not as language codes.
        outState.putString("input_text", input.getText().toString());
        outState.putString("output_text", result.getText().toString());
        outState.putInt("current_lang_id", currentLang);
        
        // Save button visibility states
        int[] buttonVisibility = {
            sound1.getVisibility(),
            favorite.getVisibility(),
            copyResult.getVisibility(),
            sound2.getVisibility(),
            shareResult.getVisibility(),
            copyWord.getVisibility(),
            bottomSheetBtn.getVisibility(),
            speechBtn.getVisibility()
        };
        outState.putIntArray("button_visibility", buttonVisibility);
        
        // Save language names
        outState.putString("lang1_text", lang1.getText().toString());
        outState.putString("lang2_text", lang2.getText().toString());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Check if dark mode changed
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkModeNow = nightMode == Configuration.UI_MODE_NIGHT_YES;
        Log.d("MainActivity", "Configuration changed, dark theme: " + isDarkModeNow);
        if (adManager != null) {
            adManager.onThemeChanged();
        }
    }

    /**
     * Only the first clip item is used. A missing clipboard service, an empty clip, a null item or
     * null text all yield "", so callers only need an isEmpty test.
     */
    private String readClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        ClipData.Item item = clip.getItemAt(0);
        if (item == null) return "";
        CharSequence text = readClipItemText(context, item);
        return text != null ? text.toString() : "";
    }

    /**
     * Falls back from plain text to the URI's text content, then to the URI string itself, then to
     * an intent URI. An IOException while reading gives "", so nothing is pasted.
     */
    private CharSequence readClipItemText(Context context, ClipData.Item item) {
        CharSequence text = item.getText();
        if (text != null) return text;

        Uri uri = item.getUri();
        if (uri != null) {
            try (AssetFileDescriptor afd = context.getContentResolver()
                    .openTypedAssetFileDescriptor(uri, "text/*", null)) {
                if (afd != null) {
                    try (FileInputStream fis = afd.createInputStream();
                         InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                        StringBuilder sb = new StringBuilder(128);
                        // Reads 8192 characters at a time until read returns -1. The content is
                        // always decoded as UTF-8.
                        char[] buf = new char[8192];
                        for (int n; (n = isr.read(buf)) > 0; ) {
                            sb.append(buf, 0, n);
                        }
                        return sb.toString();
                    }
                } else {
                    return uri.toString();
                }
            } catch (FileNotFoundException e) {
                Log.d("ClipDataHelper", "Could not open URI as text: " + uri, e);
                return uri.toString();
            } catch (IOException e) {
                Log.e("ClipDataHelper", "Error reading text from URI: " + uri, e);
                return "";
            }
        }
        Intent intent = item.getIntent();
        // Formats the intent with the intent: scheme, so the pasted text is the full intent URI.
        if (intent != null) return intent.toUri(Intent.URI_INTENT_SCHEME);
        return "";
    }

    private void registerSpeechLauncher() {
        speechLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSpeechResult
        );
    }

    /**
     * Acts only on RESULT_OK with result data. The first entry of EXTRA_RESULTS is taken as the
     * spoken text, put in the input and translated; an empty string is ignored.
     */
    private void onSpeechResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            ArrayList<String> matches = result.getData()
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null) {
                String spokenText = matches.get(0);
                if (!spokenText.isEmpty()) {
                    input.setText(spokenText);
                    translateText(spokenText);
                }
            }
        }
    }
    private void startVoiceRecognition() {
        // The recognizer locale follows the current source language: ru-RU when currentLang is 0,
        // th-TH otherwise. EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE asks for results in that language
        // only.
        String lang = (currentLang == 0) ? "ru-RU" : "th-TH";
        
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        try {
            if (speechLauncher != null) {
                speechLauncher.launch(intent);
            }
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.speech_not_supported));
        }
    }

    /**
     * Entry point for the swap button, the language row and the similarity warning. It spins the
     * swap icon, flips the direction and relabels, then hides the image-source button.
     */
    private void onSwapLanguages() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.lang_swap);
        langSwap.startAnimation(animation);
        animateSwapLanguages();
        hideBottomSheetButton();
    }

    /**
     * The other direction is stored first and then re-read from preferences, so currentLang flips
     * together with the labels.
     */
    private void animateSwapLanguages() {
        Prefs.setLangId(this, Prefs.getOtherLang(currentLang));
        // Re-read the language direction from preferences
        Prefs.initPrefs(this);
        currentLang = Prefs.getLangId(this);
        
        // Non-empty input is re-translated in the new direction; translateText cancels the request
        // made in the old one.
        String currentInput = input.getText().toString();
        if (!currentInput.isEmpty()) {
            translateText(currentInput);
        }
        Animation outAnim1 = new TranslateAnimation(0f, SLIDE_DISTANCE, 0f, 0f);
        outAnim1.setDuration(SLIDE_DURATION);
        outAnim1.setFillAfter(true);
        lang1.startAnimation(outAnim1);
        Animation outAnim2 = new TranslateAnimation(0f, -SLIDE_DISTANCE, 0f, 0f);
        outAnim2.setDuration(SLIDE_DURATION);
        outAnim2.setFillAfter(true);
        lang2.startAnimation(outAnim2);
        // Only the label texts swap; the views stay in place. The in-animations slide lang1 in
        // from 100 px to the right and lang2 from 100 px to the left, and setFillAfter keeps them
        // at offset 0.
        String tempLang = lang1.getText().toString();
        lang1.setText(lang2.getText().toString());
        lang2.setText(tempLang);
        Animation inAnim1 = new TranslateAnimation(SLIDE_DISTANCE, 0f, 0f, 0f);
        inAnim1.setDuration(SLIDE_DURATION);
        inAnim1.setFillAfter(true);
        lang1.startAnimation(inAnim1);
        Animation inAnim2 = new TranslateAnimation(-SLIDE_DISTANCE, 0f, 0f, 0f);
        inAnim2.setDuration(SLIDE_DURATION);
        inAnim2.setFillAfter(true);
        lang2.startAnimation(inAnim2);
    }

    private void onSwapButtonClick(View view) {
        onSwapLanguages();
    }

    private void onSwapLayoutClick(View view) {
        onSwapLanguages();
    }

    /**
     * hideResult cancels any running task before the new one is stored in task and started.
     * onStart resets the result area and shows progress. run posts each translated chunk back
     * through runOnUiThread. onFinish hides progress, updates the similarity warning and records
     * the input/result pair in historyPanel.
     */
    private void translateText(String text) {
        hideResult();
        task = new TranslationTask() {
            // Every callback reads the activity through this reference and returns early once it
            // is cleared or the activity is finishing.
            private final WeakReference<MainActivity> activityRef = new WeakReference<>(MainActivity.this);

            @Override
            public void onFinish() {
                MainActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) return;
                // Progress is hidden here after onStart showed it. This relies on
                // TranslationTask's own callback order, which is defined by TranslationTask
                // itself.
                activity.progress.setVisibility(View.INVISIBLE);
                activity.updateSimilarityWarning();
                activity.historyPanel.add(activity.input.getText().toString(),
                        activity.result.getText().toString());
            }

            @Override
            public void onStart() {
                MainActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) return;
                activity.hideKeyboard();
                activity.shareResult.setVisibility(View.GONE);
                activity.copyResult.setVisibility(View.GONE);
                activity.sound1.setVisibility(View.GONE);
                activity.sound2.setVisibility(View.GONE);
                activity.favorite.setVisibility(View.VISIBLE);
                activity.bottomSheetBtn.setVisibility(View.GONE);
                activity.speechBtn.setVisibility(View.GONE);
                activity.result.setText("");
                activity.progress.setVisibility(View.VISIBLE);
                if (activity.adManager != null) {
                    activity.adManager.onUserAction();
                }
            }

            // Runs on the UI thread, once per non-empty chunk. The isCancelled check drops appends
            // that were already posted when a newer request cancelled this one.
            private void appendTranslation(String translation) {
                MainActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing() || isCancelled()) return;
                // Update result
                activity.progress.setVisibility(View.INVISIBLE);
                activity.shareResult.setVisibility(View.VISIBLE);
                activity.copyResult.setVisibility(View.VISIBLE);
                if (Prefs.isSpeechSupported(activity.currentLang)) {
                    activity.sound1.setVisibility(View.VISIBLE);
                }
                if (Prefs.isSpeechSupported(Prefs.getOtherLang(activity.currentLang))) {
                    activity.sound2.setVisibility(View.VISIBLE);
                }
                // Append translation to current result
                String currentResult = activity.result.getText() + translation;

                // If input starts with uppercase, make output start with uppercase
                if (!TextUtils.isEmpty(activity.input.getText())) {
                    String firstChar = activity.input.getText().toString().substring(0, 1);
                    if (firstChar.equals(firstChar.toUpperCase(Locale.getDefault()))) {
                        currentResult = Character.toString(currentResult.charAt(0)).toUpperCase(Locale.getDefault()) + currentResult.substring(1);
                    }
                }
                activity.result.setText(currentResult);
            }
            
            @Override
            public void run() {
                MainActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Determine language codes based on current direction
                String srcLang, dstLang;
                // The direction is fixed when run starts. A later swap calls translateText, which
                // cancels this task rather than changing its languages.
                if (activity.currentLang == 0) {
                    srcLang = "ru";
                    dstLang = "th";
                } else {
                    srcLang = "th";
                    dstLang = "ru";
                }

                // Each chunk is translated by a separate blocking call. Cancellation is checked
                // before and after every call, so a cancelled request stops after at most the
                // chunk in flight.
                List<String> chunks = TextSplitter.split(text, 2000);
                boolean anyTranslation = false;
                for (String chunk : chunks) {
                    if (isCancelled() || activityRef.get() == null) break;
                    String translation = TranslationService.translate(chunk, srcLang, dstLang);
                    if (isCancelled() || activityRef.get() == null) break;
                    // Empty translations are skipped and do not count toward anyTranslation, so a
                    // request whose chunks all come back empty reaches the fallback below.
                    if (!translation.isEmpty()) {
                        MainActivity current = activityRef.get();
                        if (current != null && !current.isFinishing()) {
                            current.runOnUiThread(() -> appendTranslation(translation));
                        }
                        anyTranslation = true;
                    }
                }
                // When every chunk came back empty and auto-translate is on, the whole input is
                // retried through the on-device translator in translateInput, on the UI thread and
                // only while no newer request has cancelled this one.
                if (!anyTranslation) {
                    MainActivity current = activityRef.get();
                    if (current != null && Prefs.isAutoTranslateEnabled(current)) {
                        current.runOnUiThread(() -> {
                            if (!isCancelled()) current.translateInput();
                        });
                    }
                }
            }
        };
        task.start();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Storage is checked only below Android 11 (R); from R on it counts as granted, so only the
     * camera permission decides.
     */
    private boolean hasCameraPermissions() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            storageGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            storageGranted = true;
        }
        return cameraGranted && storageGranted;
    }

    /**
     * Same rule as hasCameraPermissions: below Android 11 the storage permission must be granted,
     * otherwise picking is allowed.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_CAMERA_PERMISSION);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, storagePermissions, REQUEST_STORAGE_PERMISSION);
    }

    /**
     * Field initializers run while the activity is constructed, before onCreate, which satisfies
     * the rule that launchers be registered before STARTED. A cancelled capture does nothing; a
     * toast appears only when no image URI had been reserved.
     */
    private final ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            if (imageUri != null) {
                                recognizeImageText();
                            } else {
                                showToast(getString(R.string.image_capture_failed));
                            }
                        }
                    });
    /**
     * A successful pick replaces imageUri with the chosen image before recognition; a result
     * without a data URI shows a toast.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null && data.getData() != null) {
                                imageUri = data.getData();
                                recognizeImageText();
                            } else {
                                showToast(getString(R.string.image_pick_failed));
                            }
                        }
                    });

    private F2.c_2 createTextRecognizer() {
        if (currentLang == 0) {
            return F2.b_2.a(H2.a_2.d);
        } else {
            return F2.b_2.a(H2.a_2.d);
        }
    }

    private void recognizeImageText() {
        // Both launchers call this only when the URI is set; the check covers any other caller.
        if (imageUri == null) {
            showToast("Image URI is null. Please select an image.");
            return;
        }
        final F2.c_2 recognizer = createTextRecognizer();
        try {
            // Failures in the asynchronous recognition go to showRecognitionError. Only
            // synchronous image loading failures reach the catch below.
            recognizer.a0(D2.a_2.a(this, imageUri))
                    .addOnSuccessListener(recognized -> onImageTextRecognized(recognized))
                    .addOnFailureListener(this::showRecognitionError);
        } catch (IOException e) {
            showToast(getString(R.string.image_load_error) + e.getMessage());
        }
    }

    /**
     * Setting the input first lets the TextWatcher switch the buttons before translateText starts
     * on the same text.
     */
    private void onImageTextRecognized(F2.a_2 recognizedText) {
        String extractedText = recognizedText.a();
        input.setText(extractedText);
        translateText(extractedText);
    }

    private void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (null != sharedText) {
            input.setText(sharedText);
            translateText(sharedText);
        }
    }

    private void showRecognitionError(Exception e) {
        showToast(getString(R.string.recognition_error) + e.getMessage());
    }

    /**
     * Dispatches on the clicked view's id. The copy branches put the text on the clipboard and
     * show the toast even if the text is empty.
     */
    @Override
    public void onClick(View view) {
        if (R.id.copy_result == view.getId()) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text label", result.getText().toString());
            if (null != clipboard) {
                clipboard.setPrimaryClip(clip);
            }
            showToast(getResources().getString(R.string.copied));
        } else if (R.id.share_result == view.getId()) {
            String shareBody = result.getText().toString();
            // Nothing is shared when the result is empty. The chooser gets an empty title.
            if (!shareBody.isEmpty()) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        } else if (R.id.clear_button == view.getId()) {
            // Playback stops before either role of this button runs. It pastes and translates when
            // the input is empty, and clears the screen when it is not.
            AudioPlayer.getInstance(this).stop();
            if (TextUtils.isEmpty(input.getText())) {
                // Input is empty, try to paste from clipboard
                String clipboardText = readClipboardText(this);
                if (!clipboardText.isEmpty()) {
                    input.setText(clipboardText);
                    translateText(clipboardText);
                }
            } else {
                // Input is not empty, clear it and reset UI
                hideResult();
                shareResult.setVisibility(View.GONE);
                copyResult.setVisibility(View.GONE);
                sound1.setVisibility(View.GONE);
                sound2.setVisibility(View.GONE);
                input.setText(""); // clear input
                result.setText(""); // clear result
                input.requestFocus();
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(input, 0);
                }
            }
        } else if (R.id.speech_btn == view.getId()) {
            startVoiceRecognition();
        } else if (R.id.sound1 == view.getId()) {
            // 0 speaks the input in the source language and 1 speaks the result in the target
            // language; see speakText.
            speakText(0);
        } else if (R.id.copy_input == view.getId()) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text label", input.getText().toString());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            showToast(getResources().getString(R.string.copied));
        } else if (R.id.sound2 == view.getId()) {
            speakText(1);
        } else if (R.id.favorite == view.getId()) {
            // Re-runs translation of the current input; an empty input is ignored.
            String txt = input.getText().toString();
            if (!txt.isEmpty()) {
                translateText(txt);
            }
        } else if (R.id.txt_sim == view.getId()) {
            onSwapLanguages();
        } else if (R.id.voice_btn2 == view.getId()) {
            showModalBottomSheet();
        }
    }

    /**
     * The activity implements ImageSourceBottomSheet.Listener, and the choice comes back through
     * onImageSourceSelected.
     */
    private void showModalBottomSheet() {
        ImageSourceBottomSheet bottomSheet = new ImageSourceBottomSheet();
        bottomSheet.show(getSupportFragmentManager(), "ModalBottomSheet");
    }

    private void focusInputWithKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            input.requestFocus();
            // SHOW_IMPLICIT requests the keyboard without forcing it, after focus has moved to the
            // input.
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void handleProcessText() {
        // EXTRA_PROCESS_TEXT exists from API 23 (M), hence the version guard. Only the intent that
        // launched the activity is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text != null) {
                input.setText(text.toString());
                translateText(text.toString());
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // nav_rate goes through openPlayStore, which also marks the rating as done. Every item,
        // handled or not, closes the drawer, and true is returned so the item shows as selected.
        if (id == R.id.nav_rate) {
            openPlayStore();
        } else if (id == R.id.nav_other_app) {
            openPlayStoreListing();
        } else if (id == R.id.nav_settings) {
            
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (id == R.id.nav_link) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_url)));
            startActivity(browserIntent);
        } else if (id == R.id.nav_clear_history) {
                historyPanel.clear();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onDestroy() {
        // The task is cancelled first so no chunk arriving later is appended. The executor then
        // gets up to one second to finish, which blocks the calling thread, before shutdownNow. An
        // interrupt during the wait is passed on by restoring the thread's interrupt flag.
        if (null != task) {
            task.cancel();
            task = null;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        AudioPlayer.getInstance(this).stop();
        if (adManager != null) {
            adManager.onDestroy();
            adManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Speech stops whenever the activity leaves the screen, not only when it is destroyed.
        AudioPlayer.getInstance(this).stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adManager != null) {
            adManager.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.onResume();
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, does nothing. For the camera
        // request, index 0 is the camera and index 1, read only below Android 11, is storage, in
        // the order of requiredPermissions.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0) {
                boolean cameraGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean storageGranted = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    storageGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                if (cameraGranted && storageGranted) {
                    captureImage();
                } else {
                    showToast(getString(R.string.camera_permission_denied));
                }
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0) {
                // From Android 11 on, the image is picked whatever was answered, matching
                // hasStoragePermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || 
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                } else {
                    showToast(getString(R.string.storage_permission_denied));
                }
            }
        }
    }

    @Override
    public void onImageSourceSelected(int sourceId) {
        // SOURCE_CAMERA selects the camera and SOURCE_GALLERY the gallery, as sent by
        // ImageSourceBottomSheet. Any other id is ignored.
        if (sourceId == ImageSourceBottomSheet.SOURCE_CAMERA) {
            // Camera selected
            if (hasCameraPermissions()) {
                captureImage();
            } else {
                // When permission is missing, the action resumes from onRequestPermissionsResult
                // once the user grants it.
                requestCameraPermission();
            }
        } 
        else if (sourceId == ImageSourceBottomSheet.SOURCE_GALLERY) {
            // Gallery selected
            if (hasStoragePermission()) {
                pickImage();
            } else {
                requestStoragePermission();
            }
        }
    }

    /**
     * insert reserves a MediaStore entry and returns its URI, and the camera app writes the photo
     * there through EXTRA_OUTPUT. If insert returns null, imageUri is null and the camera result
     * handler shows the capture-failed toast.
     */
    private void captureImage() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Sample Title");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Sample description");
        // Reserve a MediaStore entry for the captured image
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraLauncher.launch(intent);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        galleryLauncher.launch(intent);
    }

    /**
     * Resolves a string resource by name, e.g. "ru" to lang_ru. getIdentifier returns 0 when no
     * such resource exists, and getString then throws Resources.NotFoundException, so every code
     * passed here needs a lang_ resource.
     */
    private String getLangName(String code) {
        String pkg = getPackageName();
        int strResId = getResources().getIdentifier("lang_" + code, "string", pkg);
        return getString(strResId);
    }

    private void speakText(int langNum) {
        try {
            final String text;
            final String lang;
            
            // The direction is read from Prefs here rather than from currentLang. Example: with
            // Prefs id 1 (Thai to Russian), speakText(0) speaks the input as "th" and speakText(1)
            // speaks the result as "ru".
            if (langNum == 0) {
                text = input.getText().toString();
                lang = Prefs.getLangId(this) == 1 ? "th" : "ru";
            } else {
                text = result.getText().toString();
                lang = Prefs.getLangId(this) == 1 ? "ru" : "th";
            }
            
            // The text is split into 200-character chunks, which are synthesized one by one on
            // executor. Playback is stopped first so the new speech replaces whatever was playing.
            // Each chunk's audio is handed to the player as soon as it is synthesized.
            final List<String> chunks = TextSplitter.split(text, 200);
            final WeakReference<MainActivity> activityRef = new WeakReference<>(this);

            executor.execute(() -> {
                MainActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) return;

                AudioPlayer.getInstance(activity).stop();

                for (String chunk : chunks) {
                    if (activityRef.get() == null || activityRef.get().isFinishing()) break;

                    byte[] audio = SpeechSynthesizer.synthesize(lang, chunk);

                    activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {
                        AudioPlayer player = AudioPlayer.getInstance(activity);
                        if (player.isBusy()) {
                            player.play(audio);
                        } else {
                            player.enqueue(audio);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("MainActivity", "Error in speakText", e);
        }
    }

    private void updateSimilarityWarning() {
        String in = input.getText().toString();
        String out = result.getText().toString();
        // Only the first 100 characters of each side are compared; e.g. a 250-character input
        // contributes just its first 100. A score above 0.7 shows the warning, which names the
        // current source language, and tapping it swaps the direction.
        String inSample = in.length() > 100 ? in.substring(0, 100) : in;
        String outSample = out.length() > 100 ? out.substring(0, 100) : out;
        
        double similarity = TextSimilarity.compare(inSample, outSample);
        if (similarity > 0.7) {
            txtSim.setVisibility(View.VISIBLE);

            String lang;
            if (currentLang == 0) {
                lang = getString(R.string.sim_warning) + " " + getLangName("ru");
            } else {
                lang = getString(R.string.sim_warning) + " " + getLangName("th");
            }

            simWarn.setText(lang);

        } else {
            txtSim.setVisibility(View.GONE);
        }
    }

    private void hideBottomSheetButton() {
        if (currentLang == 0) {
            bottomSheetBtn.setVisibility(View.GONE);
        } else {
            bottomSheetBtn.setVisibility(View.GONE);
        }
    }

    private void showRatePrompt() {
        AppDialog.create(this)
                .setTitle("🚫 " + getString(R.string.promo_title))
                .setMessage(getString(R.string.promo_message) + "\n\n" + getString(R.string.promo_details))
                .setPositiveButton(getString(R.string.promo_title), this::openPlayStoreListing)
                .setOnCancel(this::onRatingLater)
                .show();
    }

    private boolean shouldShowRatingPrompt() {
        // Times are in seconds since the epoch. The dialog shows only when the stored postponement
        // is strictly earlier than now.
        long currentTime = System.currentTimeMillis() / 1000;
        long postponeUntil = Prefs.getRatingPostponeUntil(this);
        return postponeUntil < currentTime;
    }

    /**
     * Rate now and Never both mark the rating as done, and Later postpones it for a day. Once the
     * rating is done, onCreate shows the promo prompt on the following launches instead.
     */
    private void showRatingDialog() {
        AppDialog.create(this)
                .setTitle("⭐ " + getString(R.string.rate_title))
                .setMessage(getString(R.string.rate_message))
                .setPositiveButton(getString(R.string.rate_now), this::openPlayStore)
                .setNeutralButton(getString(R.string.rate_later), this::postponeRatingPrompt)
                .setNegativeButton(getString(R.string.rate_never), this::onRatingNever)
                .show();
    }

    private void postponeRatingPrompt() {
        // 86400 seconds is 24 hours. Example: postponed at 1,000,000 s, it stores 1,086,400, and
        // the dialog returns on the first launch after that.
        long postponeTime = System.currentTimeMillis() / 1000 + 86400;
        Prefs.setRatingPostponeUntil(this, postponeTime);
    }

    private void onRatingNever() {
        Prefs.setRatingDone(this, true);
    }

    /**
     * Used as the promo dialog's cancel handler; setting the shown flag stops the promo prompt on
     * later launches.
     */
    private void onRatingLater() {
        Prefs.setRatingPromptShown(this, true);
    }

    private void openPlayStore() {
        // Marked done before the launch is attempted, so even a failed launch ends the rating
        // prompts. The store app's market: scheme is tried first and the web page second; if both
        // fail, the error is swallowed.
        Prefs.setRatingDone(this, true);
        String appPackageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {}
        }
    }

    private void openPlayStoreListing() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.altefen.alles"));
        startActivity(intent);
        // The shown flag is set only after startActivity returns.
        Prefs.setRatingPromptShown(this, true);
    }

    /**
     * Cancels the running task but leaves it in the field; translateText overwrites it right
     * after.
     */
    private void hideResult() {
        txtSim.setVisibility(View.GONE);
        if (null != task) {
            task.cancel();
        }
    }

    /**
     * Reached only from the task's fallback, on the UI thread. It uses the current input and
     * direction at that moment, and its result goes to showTranslation.
     */
    private void translateInput() {
        String srcText = input.getText().toString();
        // Determine language codes based on current direction
        String srcLang, dstLang;
        if (currentLang == 0) {
            srcLang = "ru";
            dstLang = "th";
        } else {
            srcLang = "th";
            dstLang = "ru";
        }
        B2.e_2.a(
                new B2.g_2.a_2()
                        .b(srcLang)
                        .c(dstLang)
                        .a())
                .n(srcText)
                .addOnSuccessListener(translation -> showTranslation(translation));
    }

    /**
     * Replaces the result rather than appending, reveals the same actions as appendTranslation
     * without its capitalization step, and does not add anything to historyPanel.
     */
    private void showTranslation(String translation) {
        progress.setVisibility(View.INVISIBLE);
        result.setText(translation);
        progress.setVisibility(View.INVISIBLE);
        shareResult.setVisibility(View.VISIBLE);
        copyResult.setVisibility(View.VISIBLE);
        if (Prefs.isSpeechSupported(currentLang)) {
            sound1.setVisibility(View.VISIBLE);
        }
        if (Prefs.isSpeechSupported(Prefs.getOtherLang(currentLang))) {
            sound2.setVisibility(View.VISIBLE);
        }
        updateSimilarityWarning();
    }
}
