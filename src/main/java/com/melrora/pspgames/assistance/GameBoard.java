/*
 * Implements an Android input method that shows either a text keyboard (qwerty plus two symbol
 * layouts) or an on-screen gamepad, and turns touches into committed text or raw key events on the
 * current input connection. The system calls onCreate, onInitializeInterface, onCreateInputView,
 * onStartInput and onStartInputView in that order. onStartInputView rereads every preference each
 * time the keyboard is shown, including button remaps, d-pad style and the notification toggle.
 * Text keys go through onKey, which keeps a composing buffer and latched modifiers; gamepad keys
 * skip onKey and send a key-down from onPress and a key-up from onRelease. The field
 * currentKeyboard decides which path a touch takes, and swipes and a dedicated key switch it and
 * store the choice in the confinputmode preference.
 */
package com.melrora.pspgames.assistance;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Serves as both the input method service and the action listener of its own key view, so each
 * touch on the view calls back into onPress, onKey and onRelease here. The fields hold the loaded
 * layouts, a copy of the preferences taken each time the view starts, and the text and modifier
 * state.
 */
public class GameBoard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    // Custom key codes used by the keyboard layouts
    private static final int KEYCODE_SETTINGS = -9;
    /**
     * Codes -10 to -22 stand for Escape and F1 to F12; onKey maps each to the matching platform
     * key code and sends a down-up pair.
     */
    private static final int KEYCODE_ESC = -10;
    private static final int KEYCODE_F1 = -11;
    private static final int KEYCODE_F2 = -12;
    private static final int KEYCODE_F3 = -13;
    private static final int KEYCODE_F4 = -14;
    private static final int KEYCODE_F5 = -15;
    private static final int KEYCODE_F6 = -16;
    private static final int KEYCODE_F7 = -17;
    private static final int KEYCODE_F8 = -18;
    private static final int KEYCODE_F9 = -19;
    private static final int KEYCODE_F10 = -20;
    private static final int KEYCODE_F11 = -21;
    private static final int KEYCODE_F12 = -22;
    /**
     * -99 toggles the ctrl latch, -100 opens the settings screen just like -9, and -101 switches
     * the view to the gamepad layout and saves that choice.
     */
    private static final int KEYCODE_CTRL = -99;
    private static final int KEYCODE_SETTINGS_PSP = -100;
    private static final int KEYCODE_GAME_PSP = -101;

    /**
     * Codes 500 to 513 come from the layouts' keys, not from the platform; onPress and onRelease
     * translate them into button or d-pad events. The straight d-pad codes 505, 507, 509 and 511
     * are also handled on the text layouts, where onKey skips them.
     */
    private static final int KEYCODE_BUTTON_B = 500;
    private static final int KEYCODE_BUTTON_A = 501;
    private static final int KEYCODE_BUTTON_Y = 502;
    private static final int KEYCODE_BUTTON_X = 503;
    private static final int KEYCODE_DPAD_UP_LEFT = 504;
    private static final int KEYCODE_DPAD_UP = 505;
    private static final int KEYCODE_DPAD_UP_RIGHT = 506;
    private static final int KEYCODE_DPAD_RIGHT = 507;
    private static final int KEYCODE_DPAD_DOWN_RIGHT = 508;
    private static final int KEYCODE_DPAD_DOWN = 509;
    private static final int KEYCODE_DPAD_DOWN_LEFT = 510;
    private static final int KEYCODE_DPAD_LEFT = 511;
    private static final int KEYCODE_BUTTON_C = 512;
    private static final int KEYCODE_BUTTON_Z = 513;

    /**
     * Non-null only while the notification is posted and its receiver registered; onStartInputView
     * and onDestroy treat null as "nothing to unregister", so the receiver is unregistered at most
     * once.
     */
    private ShowNotificationReceiver showReceiver;
    private boolean inputViewStarted;

    /**
     * Latched modifiers flipped by the alt and ctrl keys in onKey; while set they add meta state
     * to letter and digit key events.
     */
    private boolean altModifier;
    private boolean ctrlModifier;
    private int orientation;
    private long lastInputTime;
    /**
     * Time in milliseconds of the last single shift tap on qwerty; a second tap within 800 ms
     * toggles capsLock and resets this to 0, so a third tap counts as a fresh single tap.
     */
    private long lastShiftTime;
    /**
     * While set, updateShiftState and the shift key keep the qwerty view shifted whatever caps
     * mode the editor reports.
     */
    private boolean capsLock;
    private LatinKeyboardView keyboardView;
    /**
     * Chooses the input path: when it is gamepadKeyboard, onKey does nothing and onPress/onRelease
     * send gamepad events; otherwise onKey handles text. Shift and mode-change swap the view's
     * keyboard without updating this field, so it can differ from keyboardView.getKeyboard().
     */
    private XmlKeyboard currentKeyboard;
    /**
     * Built in onInitializeInterface; the three text layouts depend on orientation, the gamepad
     * layout does not.
     */
    private XmlKeyboard gamepadKeyboard;
    private XmlKeyboard qwertyKeyboard;
    private XmlKeyboard symbolsKeyboard;
    private XmlKeyboard symbolsShiftKeyboard;

    /**
     * Characters that end a word; onKey commits pending composing text before handling any key
     * whose code, cast to char, appears in this string.
     */
    private String wordSeparators;
    /**
     * Composing buffer kept in step with the editor's composing span; a non-empty buffer is
     * committed before separators and onText, trimmed by delete, and dropped when input starts or
     * finishes or the selection leaves its end.
     */
    private StringBuilder composingText = new StringBuilder();
    /**
     * Loaded in onStartInputView and also applied in onCreateInputView, so a freshly inflated view
     * starts with the last value read.
     */
    private boolean previewEnabled;
    /**
     * Gates the layout toggle in swipeLeft and swipeRight; reread from confswipe every time the
     * view starts.
     */
    private boolean swipeEnabled = false;
    /**
     * Max width at the last rebuild; onInitializeInterface compares against it only once layouts
     * exist.
     */
    private int lastWidth;

    /**
     * notificationEnabled as it was at the previous onStartInputView of this instance; comparing
     * the two detects that the setting was toggled.
     */
    private boolean notificationWasEnabled;
    private boolean notificationEnabled;
    /**
     * When set, each gamepad press vibrates for vibrateDuration milliseconds, provided a vibrator
     * was obtained.
     */
    private boolean vibrateEnabled;

    private boolean initialized = false;
    /**
     * When true, gamepad keys send fixed platform button and d-pad codes; when false they send the
     * user-chosen codes in mapA to mapZ and mapUp to mapUpRight.
     */
    private boolean xboxButtonsEnabled = false;
    /**
     * When true, each diagonal d-pad key is sent as two straight directions; when false it is sent
     * as one diagonal code.
     */
    private boolean dpadAlternate = false;

    /**
     * Key codes the face buttons send while xboxButtonsEnabled is false; parsed from string
     * preferences, with the platform gamepad button codes as defaults.
     */
    private int mapA;
    private int mapB;
    private int mapX;
    private int mapY;
    private int mapC;
    private int mapZ;

    /**
     * Read by swipeDown: 0 does nothing, 1 opens settings, 2 hides the keyboard, and any other
     * value also does nothing.
     */
    private int          swipeDownAction = 1;

    /**
     * Checked for null in onPress before each vibration.
     */
    private Vibrator vibrator = null;
    /**
     * Vibration length in milliseconds for each gamepad press.
     */
    private int           vibrateDuration = 30;

    IBinder windowToken;

    /**
     * D-pad codes sent while xboxButtonsEnabled is false; straight directions default to the
     * platform d-pad codes and diagonals to this class's own 504 to 510 codes.
     */
    private int mapUp;
    private int mapUpLeft;
    private int mapLeft;
    private int mapDownLeft;
    private int mapDown;
    private int mapDownRight;
    private int mapRight;
    private int mapUpRight;

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        // Hands the framework a custom InputMethodImpl built around this service instead of the
        // default implementation.
        return new com.melrora.pspgames.assistance.InputMethodImpl(this);
    }

    /**
     * Creates the notification channel before any notification can be posted to it, then caches
     * the separator string, the orientation and the vibrator service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only on Android 8.0 (API 26) and later; on older versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id GAMEPAD must match the channel id passed to NotificationCompat.Builder in
            // onStartInputView; on Android 8.0 and later a notification posted to a channel that
            // does not exist is not shown.
            NotificationChannel channel = new NotificationChannel("GAMEPAD", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        wordSeparators = getResources().getString(R.string.word_separators);

        orientation = getResources().getConfiguration().orientation;
        // Taken from the application context; getSystemService may return null, which onPress
        // guards against.
        vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Unregisters the notification receiver if one is still registered; Context.unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered, hence the null check
     * and reset.
     */
    @Override
    public void onDestroy() {
        Log.i("kbd", "onDestroy()");
        if (showReceiver != null) {
            unregisterReceiver(showReceiver);
            showReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Commits pending composing text first so it is kept, then asks the system to hide this input
     * method and lets the view close any open popup. Reached from the cancel key and from swipe
     * down, both of which come from the view, so keyboardView exists.
     */
    private void hideKeyboard(){
        commitComposing(getCurrentInputConnection());
        requestHideSelf(0);
        keyboardView.closing();
    }

    /**
     * Builds the layouts for the current orientation. Once qwertyKeyboard exists, a call with an
     * unchanged getMaxWidth returns early. lastWidth is only written inside that branch, so the
     * first call leaves it at 0; with width 1080, call one builds, call two stores 1080 and builds
     * again, call three returns.
     */
    @Override
    public void onInitializeInterface() {
        int displayWidth = getMaxWidth();
        if (qwertyKeyboard != null) {
            if (displayWidth == lastWidth) { return; }
            lastWidth = displayWidth;
        }
        orientation = getResources().getConfiguration().orientation;
        // Orientation is reread here rather than taken from onCreate, since the interface is
        // reinitialized after configuration changes.
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            qwertyKeyboard = new XmlKeyboard(this, R.xml.qwerty);
            symbolsKeyboard = new XmlKeyboard(this, R.xml.symbols);
            symbolsShiftKeyboard = new XmlKeyboard(this, R.xml.symbols_shift);
        } else {
            qwertyKeyboard = new XmlKeyboard(this, R.xml.qwerty_land);
            symbolsKeyboard = new XmlKeyboard(this, R.xml.symbols_land);
            // In landscape both symbol keyboards load the same resource, but they are still two
            // separate objects, so the identity checks in the shift branch of onKey still tell
            // them apart.
            symbolsShiftKeyboard = new XmlKeyboard(this, R.xml.symbols_land);
        }
        // The gamepad layout is rebuilt on every pass regardless of orientation.
        gamepadKeyboard = new XmlKeyboard(this, R.xml.gamepad);
    }

    @Override
    public View onCreateInputView() {
        // The layout's root view must be a LatinKeyboardView or this cast throws
        // ClassCastException.
        keyboardView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.touching = false;
        // Uses the preview flag from the last onStartInputView; the next onStartInputView applies
        // the current preference.
        keyboardView.setPreviewEnabled(previewEnabled);
        return keyboardView;
    }

    /**
     * Picks the starting text layout from the editor's input class: number, date-time and phone
     * fields get the symbols layout, every other class gets qwerty with its shift state computed.
     * This runs before onStartInputView, which then replaces the keyboard according to the
     * confinputmode preference.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Composing text belongs to the previous field, so it is discarded rather than committed.
        composingText.setLength(0);
        if (!restarting) {
            lastInputTime = 0;
        }
        switch (attribute.inputType&InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
            case InputType.TYPE_CLASS_PHONE:
                currentKeyboard = symbolsKeyboard;
                break;
            case InputType.TYPE_CLASS_TEXT:
                currentKeyboard = qwertyKeyboard;
                // updateShiftState only acts while the view already shows qwerty, so on first
                // start with no view yet this does nothing.
                updateShiftState(attribute);
                break;
            default:
                currentKeyboard = qwertyKeyboard;
                updateShiftState(attribute);
                break;
        }
        currentKeyboard.setImeOptions(getResources(), attribute.imeOptions);
    }

    /**
     * Rereads every preference each time the keyboard is shown, so changes made in the settings
     * screen take effect on the next show without restarting the service.
     */
    @Override
    public  void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The opacity preference is a percentage clamped below at 35 and scaled to a 0 to 255
        // alpha: the default 70 gives 70/100*255 = 178.5, truncated to 178; a stored 10 is raised
        // to 35 and gives 89.
        keyboardView.buttonAlpha = (int)(Math.max(35, prefs.getInt("conftransparancy", 70)) / 100.0f * 255);

        inputViewStarted = false;

        // confinputmode is stored as a string; "0" selects qwerty and any other integer selects
        // the gamepad, overriding the layout chosen in onStartInput. Integer.valueOf throws
        // NumberFormatException for a non-numeric value.
        if (Integer.valueOf(prefs.getString("confinputmode", "0")) == 0) {
            keyboardView.switchKeyboard(qwertyKeyboard, false);
            currentKeyboard = qwertyKeyboard;
        } else {
            keyboardView.switchKeyboard(gamepadKeyboard, true);
            currentKeyboard = gamepadKeyboard;
        }
        // With a transparent background only the keys are drawn.
        keyboardView.setBackgroundColor(Color.TRANSPARENT);

        // Use pref for these
        keyboardView.buttonMargin = prefs.getInt("confbuttonmargins", 0);
        // Defaults to true, so fixed platform button codes are used until the user turns this off.
        xboxButtonsEnabled = prefs.getBoolean("confxbox", true);
        // "0" keeps single diagonal codes; any other number splits each diagonal into two straight
        // directions.
        dpadAlternate = Integer.valueOf(prefs.getString("confdpadtype", "0")) != 0;

        // Call this for changes in "numbuttons" to show
        keyboardView.showNumberButtons = Integer.valueOf(prefs.getString("confnumbuttons", "0")) != 0;
        keyboardView.updateLayout();

        // Redraws every key so the new alpha, margins and layout show, then closes any popup left
        // from the previous session.
        keyboardView.invalidateAllKeys();
        keyboardView.closing();

        // Key-mapping
        mapA = Integer.valueOf(prefs.getString("confmapA", String.valueOf(KeyEvent.KEYCODE_BUTTON_A)));
        mapB = Integer.valueOf(prefs.getString("confmapB", String.valueOf(KeyEvent.KEYCODE_BUTTON_B)));
        mapX = Integer.valueOf(prefs.getString("confmapX", String.valueOf(KeyEvent.KEYCODE_BUTTON_X)));
        mapY = Integer.valueOf(prefs.getString("confmapY", String.valueOf(KeyEvent.KEYCODE_BUTTON_Y)));
        mapC = Integer.valueOf(prefs.getString("confmapC", String.valueOf(KeyEvent.KEYCODE_BUTTON_C)));
        mapZ = Integer.valueOf(prefs.getString("confmapZ", String.valueOf(KeyEvent.KEYCODE_BUTTON_Z)));

        mapUp = Integer.valueOf(prefs.getString("confmapUp", String.valueOf(KeyEvent.KEYCODE_DPAD_UP)));
        // Diagonal defaults are this class's own codes, which match what the fixed path sends for
        // diagonals when dpadAlternate is false.
        mapUpRight = Integer.valueOf(prefs.getString("confmapUpRight", String.valueOf(KEYCODE_DPAD_UP_RIGHT)));
        mapRight = Integer.valueOf(prefs.getString("confmapRight", String.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT)));
        mapDownRight = Integer.valueOf(prefs.getString("confmapDownRight", String.valueOf(KEYCODE_DPAD_DOWN_RIGHT)));
        mapDown = Integer.valueOf(prefs.getString("confmapDown", String.valueOf(KeyEvent.KEYCODE_DPAD_DOWN)));
        mapDownLeft = Integer.valueOf(prefs.getString("confmapDownLeft", String.valueOf(KEYCODE_DPAD_DOWN_LEFT)));
        mapLeft = Integer.valueOf(prefs.getString("confmapLeft", String.valueOf(KeyEvent.KEYCODE_DPAD_LEFT)));
        mapUpLeft = Integer.valueOf(prefs.getString("confmapUpLeft", String.valueOf(KEYCODE_DPAD_UP_LEFT)));

        swipeEnabled = prefs.getBoolean("confswipe", true);

        // Parsed as an integer with default "1", so settings opens on swipe down until changed.
        swipeDownAction = Integer.valueOf(prefs.getString("confswipedown", "1"));

        // Notification
        notificationEnabled = prefs.getBoolean("confnotification", false);
        // Acts when the setting changed since the last show, or whenever it is off so that a
        // receiver still registered is removed. notificationWasEnabled starts false, so the first
        // show with the setting on posts the notification; later shows with it still on skip this
        // block.
        if ((notificationWasEnabled != notificationEnabled) || !notificationEnabled) {
            // The null check keeps a second receiver from being registered while one is live.
            if (notificationEnabled && (showReceiver == null)) {
                Intent showIntent = new Intent("com.melrora.pspgames.assistance.SHOW");
                // Tapping the notification sends the SHOW broadcast, which the receiver registered
                // just below picks up.
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1, showIntent, 0);
                showReceiver = new ShowNotificationReceiver(this);
                IntentFilter filter = new IntentFilter("com.melrora.pspgames.assistance.SHOW");
                registerReceiver(showReceiver, filter);
                // Marked ongoing so the user cannot swipe it away; it stays until cancelled in the
                // else branch below, and it is posted on the GAMEPAD channel made in onCreate.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "GAMEPAD")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("Gamepad Keyboard")
                        .setContentIntent(pi)
                        .setOngoing(true)
                        .setContentText("Tap to Show Keyboard")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The same fixed id is passed to cancel below, so posting again replaces the
                // existing notification instead of adding another.
                nm.notify(124743, builder.build());
            } else if (showReceiver != null) {
                // Reached when the setting is off and a receiver exists: the notification is
                // removed and the receiver unregistered, leaving showReceiver null for the next
                // enable.
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(124743);
                unregisterReceiver(showReceiver);
                showReceiver = null;
            }
        }
        // notificationWasEnabled belongs to this service instance, so a new instance registers
        // the receiver again.
        notificationWasEnabled = notificationEnabled;

        // Vibrate
        vibrateEnabled = prefs.getBoolean("confvibrate", true);

        // Applied to the live view here; onCreateInputView reuses this value for any view inflated
        // later.
        previewEnabled = prefs.getBoolean("confpreview", false);
        keyboardView.setPreviewEnabled(previewEnabled);

    }

    /**
     * Discards composing text without committing it when the field stops taking input.
     * keyboardView is checked because this can run before onCreateInputView has inflated a view.
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();
        composingText.setLength(0);
        if (keyboardView != null) {
            keyboardView.closing();
        }
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

        // Keeps composing only while the cursor is a caret at the end of the composing span; if
        // composing ends at 5 and the user taps at 2, newSelStart 2 differs from 5, so the
        // editor's span is finished with its text kept and the buffer cleared.
        if (composingText.length() > 0 && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            composingText.setLength(0);
            InputConnection connection = getCurrentInputConnection();
            if (connection != null) {
                connection.finishComposingText();
            }
        }
    }

    /**
     * Fullscreen extract mode is refused on displays taller than max_height_for_fullscreen, which
     * getDimension returns in pixels; at or below it the default rule decides. With heightPixels
     * 1920 and a threshold of 600, 1920 > 600 returns false.
     */
    @Override public boolean onEvaluateFullscreenMode() {
        DisplayMetrics disp = getResources().getDisplayMetrics();
        int modeHeight = disp.heightPixels;
        int modeThreshold = (int) getResources().getDimension(R.dimen.max_height_for_fullscreen);
        if (modeHeight > modeThreshold) {
            return false;
        } else {
            return super.onEvaluateFullscreenMode();
        }
    }

    /**
     * Commits the buffer as final text and empties it; with an empty buffer it does nothing and
     * never touches the connection, so callers may call it freely. The connection must be non-null
     * when the buffer has text.
     */
    private void commitComposing(InputConnection connection) {
        if (composingText.length() > 0) {
            connection.commitText(composingText, composingText.length());
            composingText.setLength(0);
        }
    }

    /**
     * Handles hardware keys before the default handling. Enter returns false without calling the
     * default handler, so it is not consumed here. Back is first offered to the view, and
     * otherwise falls into the Delete case, which trims composing text when there is any and lets
     * the default handling run when there is none.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("Kbd", "onKeyDown() keycode: "+keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                return false;
            case KeyEvent.KEYCODE_BACK:
                // Only the first Back event, not auto-repeats, may be consumed by the view, for
                // example to close an open popup.
                if (event.getRepeatCount() == 0 && keyboardView != null) {
                    if (keyboardView.handleBack()) {
                        return true;
                    }
                }
                // Falls through to drop composing text like delete
            case KeyEvent.KEYCODE_DEL:
                if (composingText.length() > 0) {
                    // Reuses the on-screen delete branch of onKey. The event is reported as
                    // handled even while the gamepad is active, when onKey does nothing.
                    onKey(Keyboard.KEYCODE_DELETE, null);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sends a down then an up event for one code, a complete tap for the target editor; there must
     * be a current input connection.
     */
    private void sendKeyPress(int keyCode) {
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }


    /**
     * Only acts while the view shows qwerty. Sets shift when caps lock is on or the editor reports
     * a caps mode at the cursor, such as the start of a sentence in a field with sentence
     * capitalization, and clears it otherwise, so a manual shift ends at the next separator,
     * delete or onText.
     */
    private void updateShiftState(EditorInfo attribute) {
        if (attribute != null && keyboardView != null && qwertyKeyboard == keyboardView.getKeyboard()) {
            EditorInfo editorInfo = getCurrentInputEditorInfo();
            int caps = 0;
            if (editorInfo != null && editorInfo.inputType != InputType.TYPE_NULL) {
                caps = getCurrentInputConnection().getCursorCapsMode(attribute.inputType);
            }
            keyboardView.setShifted(capsLock || caps != 0);
        }
    }

    /**
     * Commits a multi-character string from a key. Pending composing text is committed first, and
     * both commits sit in one batch edit so the editor applies them as a single change; shift is
     * recomputed afterwards.
     */
    @Override
    public void onText(CharSequence text) {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            return;
        }
        connection.beginBatchEdit();
        if (composingText.length() > 0) {
            commitComposing(connection);
        }
        connection.commitText(text, 0);
        connection.endBatchEdit();
        updateShiftState(getCurrentInputEditorInfo());
    }



    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Everything below runs only for the text layouts; on the gamepad, keys act in onPress and
        // onRelease and this method does nothing. Branches are tried in order: separators, delete,
        // shift, cancel, alt, ctrl, settings, Escape and F-keys, straight d-pad codes, settings
        // again, gamepad switch, mode change, and last ordinary characters.
        if (currentKeyboard != gamepadKeyboard) {
            // A separator first commits composing text; then newline becomes an Enter key press, a
            // digit a press of the matching number key, and any other separator is committed as
            // one character.
            if (wordSeparators.contains(String.valueOf((char) primaryCode))) {
                if (composingText.length() > 0) {
                    commitComposing(getCurrentInputConnection());
                }
                // Handle Enter and 0-9 keys, commit other separators
                if (primaryCode == '\n') {
                    sendKeyPress(KeyEvent.KEYCODE_ENTER);
                } else if (primaryCode >= '0' && primaryCode <= '9') {
                    // Digits map by offset from KEYCODE_0: '7' gives KEYCODE_0 + 7, which is
                    // KEYCODE_7 because the platform number key codes are consecutive.
                    sendKeyPress(KeyEvent.KEYCODE_0 + (primaryCode - '0'));
                } else {
                    getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
                }
                updateShiftState(getCurrentInputEditorInfo());

            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // Delete trims composing text before touching the editor: with "abc" it becomes
                // "ab" and is set again; with one character the buffer is cleared and an empty
                // commit replaces the composing span; only with an empty buffer is a real Delete
                // key sent.
                int lengthBefore = composingText.length();
                if (lengthBefore > 1) {
                    composingText.delete(lengthBefore - 1, lengthBefore);
                    getCurrentInputConnection().setComposingText(composingText, 1);
                } else if (lengthBefore > 0) {
                    composingText.setLength(0);
                    getCurrentInputConnection().commitText("", 0);
                } else {
                    sendKeyPress(KeyEvent.KEYCODE_DEL);
                }
                updateShiftState(getCurrentInputEditorInfo());

            } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                if (keyboardView == null) { return; }
                // Shift switches between the two symbol keyboards on the view without updating the
                // currentKeyboard field.
                Keyboard current = keyboardView.getKeyboard();
                // On qwerty two taps within 800 ms toggle caps lock: taps at 1000 and 1500 give
                // 1000 + 800 > 1500, so capsLock flips and lastShiftTime resets to 0; a tap at
                // 2600 then gives 0 + 800 > 2600 false and counts as a single tap.
                if (qwertyKeyboard == current) {
                    long now = System.currentTimeMillis();
                    if (lastShiftTime + 800 > now) {
                        capsLock = !capsLock;
                        lastShiftTime = 0;
                    } else {
                        lastShiftTime = now;
                    }
                    // While caps lock is on shift stays set; otherwise each tap inverts the view's
                    // shift state.
                    keyboardView.setShifted(capsLock || !keyboardView.isShifted());
                } else if (current == symbolsKeyboard) {
                    // Going to the shifted symbols marks both symbol layouts shifted; going back
                    // below marks both unshifted.
                    symbolsKeyboard.setShifted(true);
                    keyboardView.setKeyboard(symbolsShiftKeyboard);
                    symbolsShiftKeyboard.setShifted(true);
                } else if (current == symbolsShiftKeyboard) {
                    symbolsShiftKeyboard.setShifted(false);
                    keyboardView.setKeyboard(symbolsKeyboard);
                    symbolsKeyboard.setShifted(false);
                }

            } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideKeyboard();

            } else if (primaryCode == Keyboard.KEYCODE_ALT) {
                // Alt and ctrl are latches: nothing in this method clears them after a key is
                // sent, so they apply to every letter or digit until tapped again.
                if (keyboardView != null) {
                    altModifier = !altModifier;
                }

            } else if (primaryCode == KEYCODE_CTRL) {
                if (keyboardView != null) {
                    ctrlModifier = !ctrlModifier;
                }

            } else if (primaryCode == KEYCODE_SETTINGS) {
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(GameBoard.this, GameBoardSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;

            } else if (primaryCode == KEYCODE_ESC) {
                // Escape and the function keys go out as down-up pairs through sendKeyPress, which
                // carries no meta state, so latched ctrl and alt do not apply to them.
                sendKeyPress(KeyEvent.KEYCODE_ESCAPE);
            } else if (primaryCode == KEYCODE_F1) {
                sendKeyPress(KeyEvent.KEYCODE_F1);
            } else if (primaryCode == KEYCODE_F2) {
                sendKeyPress(KeyEvent.KEYCODE_F2);
            } else if (primaryCode == KEYCODE_F3) {
                sendKeyPress(KeyEvent.KEYCODE_F3);
            } else if (primaryCode == KEYCODE_F4) {
                sendKeyPress(KeyEvent.KEYCODE_F4);
            } else if (primaryCode == KEYCODE_F5) {
                sendKeyPress(KeyEvent.KEYCODE_F5);
            } else if (primaryCode == KEYCODE_F6) {
                sendKeyPress(KeyEvent.KEYCODE_F6);
            } else if (primaryCode == KEYCODE_F7) {
                sendKeyPress(KeyEvent.KEYCODE_F7);
            } else if (primaryCode == KEYCODE_F8) {
                sendKeyPress(KeyEvent.KEYCODE_F8);
            } else if (primaryCode == KEYCODE_F9) {
                sendKeyPress(KeyEvent.KEYCODE_F9);
            } else if (primaryCode == KEYCODE_F10) {
                sendKeyPress(KeyEvent.KEYCODE_F10);
            } else if (primaryCode == KEYCODE_F11) {
                sendKeyPress(KeyEvent.KEYCODE_F11);
            } else if (primaryCode == KEYCODE_F12) {
                sendKeyPress(KeyEvent.KEYCODE_F12);
            } else if ((primaryCode == KEYCODE_DPAD_UP)
                    || (primaryCode == KEYCODE_DPAD_RIGHT)
                    || (primaryCode == KEYCODE_DPAD_DOWN)
                    || (primaryCode == KEYCODE_DPAD_LEFT)) {
                // D-pad keys are sent from onPress/onRelease
            } else if (primaryCode == KEYCODE_SETTINGS_PSP) {
                // Same settings launch as the KEYCODE_SETTINGS branch.
                Intent intent = new Intent(GameBoard.this, GameBoardSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            } else if (primaryCode == KEYCODE_GAME_PSP) {
                // Switches the view to the gamepad and stores confinputmode "1" so the next
                // onStartInputView reopens it; commit writes the preference synchronously before
                // the view switches.
                currentKeyboard                     = gamepadKeyboard;
                keyboardView.setBackgroundColor(Color.TRANSPARENT);
                SharedPreferences prefs             = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("confinputmode", "1").commit();
                // The flag passed is true here because currentKeyboard was just set to the
                // gamepad.
                keyboardView.switchKeyboard(currentKeyboard, currentKeyboard == gamepadKeyboard);
                keyboardView.invalidateAllKeys();
            } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && keyboardView != null) {
                // Switch between letters and symbols
                Keyboard current = keyboardView.getKeyboard();
                Keyboard next;
                // Either symbol layout returns to qwerty, and anything else goes to the symbols
                // layout. currentKeyboard is left as it was, so onKey keeps handling text.
                if (current == symbolsKeyboard || current == symbolsShiftKeyboard) {
                    next = qwertyKeyboard;
                } else {
                    next = symbolsKeyboard;
                }
                // next is qwerty or symbols, never the gamepad, so the flag passed is always false
                // here.
                keyboardView.switchKeyboard(next, next == gamepadKeyboard);
                if (next == symbolsKeyboard) {
                    // Entering the symbols layout always starts unshifted, whatever state it was
                    // left in.
                    next.setShifted(false);
                }
            } else {
                // With the view shown and shifted the code is upper-cased, e.g. 'a' (97) becomes
                // 'A' (65).
                if (isInputViewShown()) {
                    if (keyboardView.isShifted()) {
                        primaryCode = Character.toUpperCase(primaryCode);
                    }
                }
                boolean shifted = keyboardView.isShifted();
                // Meta state is built from the ctrl and alt latches and the view's shift state;
                // with any of them set, letters and digits are sent as key events carrying that
                // state so key combinations reach the app.
                int metaState = 0;
                if (ctrlModifier) {
                    metaState |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
                }
                if (altModifier) {
                    metaState |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
                }
                if (shifted) {
                    metaState |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
                }
                if (metaState != 0) {
                    int eventCode = -1;
                    // Maps the character to a key code by offset: digits from KEYCODE_0, letters
                    // of either case from KEYCODE_A, e.g. 'c' gives KEYCODE_A + 2, which is
                    // KEYCODE_C. Other characters keep -1 and fall through to a plain commit
                    // without modifiers.
                    if (primaryCode >= '0' && primaryCode <= '9') {
                        eventCode = primaryCode - '0' + KeyEvent.KEYCODE_0;
                    } else if (primaryCode >= 'A' && primaryCode <= 'Z') {
                        eventCode = primaryCode - 'A' + KeyEvent.KEYCODE_A;
                    } else if (primaryCode >= 'a' && primaryCode <= 'z') {
                        eventCode = primaryCode - 'a' + KeyEvent.KEYCODE_A;
                    }
                    if (eventCode != -1) {
                        long eventTime = System.currentTimeMillis();
                        // The up event is stamped 1 ms after the down, both carry the meta state,
                        // and the return keeps the character from also being committed.
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, eventCode, 0, metaState));
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime + 1, eventTime + 1, KeyEvent.ACTION_UP, eventCode, 0, metaState));
                        return;
                    }
                }
                // Without modifiers, or for a character with no mapped key code, the character is
                // committed as one char with the cursor placed after it.
                getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
            }
        }
    }

    /**
     * Runs on touch down for every key. On the gamepad it vibrates if enabled and sends only a
     * key-down, leaving the matching key-up to onRelease so the target sees the button held for as
     * long as the touch lasts. On text layouts only the four straight d-pad codes are sent here.
     */
    @Override
    public void onPress(int primaryCode) {
        Log.i("kbd", "onPress(): "+primaryCode);

        if (currentKeyboard == gamepadKeyboard) {
            if (vibrateEnabled) {
                if (vibrator != null) { vibrator.vibrate(vibrateDuration); }
            }
            // With xboxButtonsEnabled the fixed platform codes are sent; otherwise the user maps.
            // In both paths any code not listed is sent unchanged as its own key code.
            if (xboxButtonsEnabled) {
                switch (primaryCode) {
                    case KEYCODE_DPAD_UP_LEFT:
                        // With dpadAlternate a diagonal is pressed as two directions, e.g. up-left
                        // sends DPAD_UP down then DPAD_LEFT down; onRelease lifts both in the same
                        // order.
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                        } else {
                            // Otherwise this class's own diagonal code 504 itself is sent as the
                            // key code.
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_UP_LEFT));
                        }
                        break;
                    case KEYCODE_DPAD_UP:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                        break;
                    case KEYCODE_DPAD_UP_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_UP_RIGHT));
                        }
                        break;
                    case KEYCODE_DPAD_RIGHT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                        break;
                    case KEYCODE_DPAD_DOWN_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_DOWN_RIGHT));
                        }
                        break;
                    case KEYCODE_DPAD_DOWN:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                        break;
                    case KEYCODE_DPAD_DOWN_LEFT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_DOWN_LEFT));
                        }
                        break;
                    case KEYCODE_DPAD_LEFT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                        break;
                    case KEYCODE_BUTTON_A:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
                        break;
                    case KEYCODE_BUTTON_B:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
                        break;
                    case KEYCODE_BUTTON_C:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C));
                        break;
                    case KEYCODE_BUTTON_X:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
                        break;
                    case KEYCODE_BUTTON_Y:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
                        break;
                    case KEYCODE_BUTTON_Z:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Z));
                        break;
                    default:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
                        break;
                }
            } else {
                // Same cases as above, but every code comes from the maps read in
                // onStartInputView; with dpadAlternate the diagonals combine the mapped straight
                // directions, so remapping Up also changes both upward diagonals.
                switch (primaryCode) {
                    case KEYCODE_DPAD_UP_LEFT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapUp));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapLeft));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapUpLeft));
                        }
                        break;
                    case KEYCODE_DPAD_UP:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapUp));
                        break;
                    case KEYCODE_DPAD_UP_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapUp));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapRight));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapUpRight));
                        }
                        break;
                    case KEYCODE_DPAD_RIGHT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapRight));
                        break;
                    case KEYCODE_DPAD_DOWN_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapDown));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapRight));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapDownRight));
                        }
                        break;
                    case KEYCODE_DPAD_DOWN:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapDown));
                        break;
                    case KEYCODE_DPAD_DOWN_LEFT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapDown));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapLeft));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapDownLeft));
                        }
                        break;
                    case KEYCODE_DPAD_LEFT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapLeft));
                        break;
                    case KEYCODE_BUTTON_A:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapA));
                        break;
                    case KEYCODE_BUTTON_B:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapB));
                        break;
                    case KEYCODE_BUTTON_C:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapC));
                        break;
                    case KEYCODE_BUTTON_X:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapX));
                        break;
                    case KEYCODE_BUTTON_Y:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapY));
                        break;
                    case KEYCODE_BUTTON_Z:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mapZ));
                        break;
                    default:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
                        break;
                }
            }
            return;
        } else {
            // Text layouts: only the four straight d-pad keys send a key-down here, using platform
            // d-pad codes; all other keys are left to onKey.
            switch (primaryCode) {
                case KEYCODE_DPAD_UP:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                    break;
                case KEYCODE_DPAD_RIGHT:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                    break;
                case KEYCODE_DPAD_DOWN:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                    break;
                case KEYCODE_DPAD_LEFT:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                    break;
            }
        }
    }
    /**
     * Mirrors onPress with key-up events and must send the same codes for each case so every down
     * sent there gets a matching up; a change to any case in onPress needs the same change here.
     * There is no vibration on release.
     */
    @Override
    public void onRelease(int primaryCode) {
        Log.i("kbd", "onRelease(): "+primaryCode);
        if (currentKeyboard == gamepadKeyboard) {
            if (xboxButtonsEnabled) {
                switch (primaryCode) {
                    case KEYCODE_DPAD_UP_LEFT:
                        // Lifts both directions in the same order they were pressed.
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_UP_LEFT));
                        }
                        break;
                    case KEYCODE_DPAD_UP:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
                        break;
                    case KEYCODE_DPAD_UP_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_UP_RIGHT));
                        }
                        break;
                    case KEYCODE_DPAD_RIGHT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                        break;
                    case KEYCODE_DPAD_DOWN_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_DOWN_RIGHT));
                        }
                        break;
                    case KEYCODE_DPAD_DOWN:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
                        break;
                    case KEYCODE_DPAD_DOWN_LEFT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_DOWN_LEFT));
                        }
                        break;
                    case KEYCODE_DPAD_LEFT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                        break;
                    case KEYCODE_BUTTON_A:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
                        break;
                    case KEYCODE_BUTTON_B:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
                        break;
                    case KEYCODE_BUTTON_C:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_C));
                        break;
                    case KEYCODE_BUTTON_X:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
                        break;
                    case KEYCODE_BUTTON_Y:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y));
                        break;
                    case KEYCODE_BUTTON_Z:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Z));
                        break;
                    default:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
                        break;
                }
            } else {
                // Key-ups for the mapped path use the same map fields as the presses, so a changed
                // mapping takes effect on both only after the next onStartInputView.
                switch (primaryCode) {
                    case KEYCODE_DPAD_UP_LEFT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapUp));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapLeft));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapUpLeft));
                        }
                        break;
                    case KEYCODE_DPAD_UP:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapUp));
                        break;
                    case KEYCODE_DPAD_UP_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapUp));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapRight));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapUpRight));
                        }
                        break;
                    case KEYCODE_DPAD_RIGHT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapRight));
                        break;
                    case KEYCODE_DPAD_DOWN_RIGHT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapDown));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapRight));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapDownRight));
                        }
                        break;
                    case KEYCODE_DPAD_DOWN:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapDown));
                        break;
                    case KEYCODE_DPAD_DOWN_LEFT:
                        if (dpadAlternate) {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapDown));
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapLeft));
                        } else {
                            getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapDownLeft));
                        }
                        break;
                    case KEYCODE_DPAD_LEFT:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapLeft));
                        break;
                    case KEYCODE_BUTTON_A:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapA));
                        break;
                    case KEYCODE_BUTTON_B:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapB));
                        break;
                    case KEYCODE_BUTTON_C:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapC));
                        break;
                    case KEYCODE_BUTTON_X:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapX));
                        break;
                    case KEYCODE_BUTTON_Y:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapY));
                        break;
                    case KEYCODE_BUTTON_Z:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mapZ));
                        break;
                    default:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
                        break;
                }
            }
            return;
        } else {
            // Key-ups for the straight d-pad keys on text layouts, matching the downs sent in
            // onPress.
            switch (primaryCode) {
                case KEYCODE_DPAD_UP:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
                    break;
                case KEYCODE_DPAD_RIGHT:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                    break;
                case KEYCODE_DPAD_DOWN:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
                    break;
                case KEYCODE_DPAD_LEFT:
                    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                    break;
            }
        }
    }

    /**
     * Toggles between the gamepad and qwerty based on what the view shows, not on currentKeyboard,
     * and stores the new mode in confinputmode so the next show starts there. From either symbol
     * layout the swipe goes to the gamepad, since anything but the gamepad counts as text.
     */
    @Override
    public void swipeLeft() {
        if (swipeEnabled) {
            SharedPreferences prefs     = PreferenceManager.getDefaultSharedPreferences(this);
            Keyboard current            = keyboardView.getKeyboard();
            if (current == gamepadKeyboard) {
                currentKeyboard             = qwertyKeyboard;
                keyboardView.setBackgroundColor(Color.TRANSPARENT);
                prefs.edit().putString("confinputmode", "0").commit();
            } else {
                currentKeyboard             = gamepadKeyboard;
                keyboardView.setBackgroundColor(Color.TRANSPARENT);
                prefs.edit().putString("confinputmode", "1").commit();
            }
            keyboardView.switchKeyboard(currentKeyboard, currentKeyboard == gamepadKeyboard);
            keyboardView.invalidateAllKeys();
        }
    }

    /**
     * Performs the same toggle as swipeLeft, so either horizontal swipe switches between the
     * gamepad and qwerty.
     */
    @Override
    public void swipeRight() {
        if (swipeEnabled) {
            SharedPreferences prefs     = PreferenceManager.getDefaultSharedPreferences(this);
            Keyboard current            = keyboardView.getKeyboard();
            if (current == gamepadKeyboard) {
                currentKeyboard             = qwertyKeyboard;
                keyboardView.setBackgroundColor(Color.TRANSPARENT);
                prefs.edit().putString("confinputmode", "0").commit();
            } else {
                currentKeyboard             = gamepadKeyboard;
                keyboardView.setBackgroundColor(Color.TRANSPARENT);
                prefs.edit().putString("confinputmode", "1").commit();

            }
            keyboardView.switchKeyboard(currentKeyboard, currentKeyboard == gamepadKeyboard);
            keyboardView.invalidateAllKeys();
        }
    }

    /**
     * Runs the action chosen by confswipedown; swipeEnabled does not apply here, it only gates the
     * horizontal swipes.
     */
    @Override
    public void swipeDown() {
        switch (swipeDownAction) {
            case 0: // None
                break;
            case 1: // Settings
                Intent intent = new Intent(GameBoard.this, GameBoardSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 2: // Close
                hideKeyboard();
                break;
        }
    }
    @Override
    public void swipeUp() {
        // Swipe up has no action
    }

}
