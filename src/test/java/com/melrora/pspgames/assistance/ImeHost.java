/*
 * Stands in for the system around one GameBoard instance. The constructor attaches a token,
 * installs privileged operations that answer hide and show requests by posting to the main looper,
 * and starts input on an EditText through an InputConnection that records each sent KeyEvent
 * before dispatching it. Touch helpers turn key codes into MotionEvents at key centres with a
 * private clock, and idle runs posted work after each step. Tests read state through reflection on
 * GameBoard's field names: keyboardView and the four keyboard fields.
 */
package com.melrora.pspgames.assistance;

import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does Android's part for GameBoard in Robolectric, and no more: creates the service, attaches its
 * window token, starts input on an EditText and shows the keyboard, and shows or hides it when
 * GameBoard asks the system to. Key events that
 * GameBoard sends are recorded and handed to the EditText, as Android hands them to the focused
 * view; in Robolectric they would not reach it.
 */
class ImeHost {

    /**
     * Also the field names: shown turns "symbols_shift" into "symbolsShift" and appends
     * "Keyboard", giving symbolsShiftKeyboard.
     */
    static final String[] KEYBOARDS = {"qwerty", "symbols", "symbols_shift", "gamepad"};

    final ServiceController<GameBoard> controller = Robolectric.buildService(GameBoard.class);
    final GameBoard service = controller.create().get();
    final InputMethodService.InputMethodImpl inputMethod =
            (InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface();
    final EditText editor = new EditText(RuntimeEnvironment.getApplication());
    final List<KeyEvent> sent = new ArrayList<>();
    /**
     * A fresh Binder per host, so each service gets its own token and registry entry.
     */
    final IBinder token = new Binder();
    private final EditorInfo editorInfo = new EditorInfo();
    /**
     * Event clock for touches, advanced 10 ms per touch so events stay ordered and evenly spaced.
     */
    private long time = SystemClock.uptimeMillis();

    /** Starts input on an editor of that inputType (0 keeps EditText's own) and imeOptions. */
    ImeHost(int inputType, int imeOptions) {
        try {
            // Goes through GameBoard's InputMethodImpl, which sets windowToken even when the base
            // call throws.
            inputMethod.attachToken(token);
        } catch (IllegalStateException noDisplayArea) {
            // Its WindowContext step needs a display area that Robolectric lacks: the token is set
            // on the service's soft input window here, as attachToken does on a device.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "mWindow"), "setToken",
                    ClassParameter.from(IBinder.class, token));
        }
        // The system's side of requestHideSelf and InputMethodManager.showSoftInputFromInputMethod.
        InputMethodPrivilegedOperations operations = ReflectionHelpers.getField(service, "mPrivOps");
        operations.set(new IInputMethodPrivilegedOperations.Default() {
            @Override
            public void hideMySoftInput(ImeTracker.Token statsToken, int flags, int reason, AndroidFuture future) {
                // Posted rather than run at once, so the hide happens only when the looper idles,
                // as on a device. Completing the future lets the service's call return.
                new Handler(Looper.getMainLooper()).post(() -> inputMethod.hideSoftInput(0, null));
                future.complete(null);
            }

            @Override
            public void showMySoftInput(ImeTracker.Token statsToken, int flags, int reason, AndroidFuture future) {
                new Handler(Looper.getMainLooper()).post(() -> inputMethod.showSoftInput(0, null));
                future.complete(null);
            }
        });
        // Registered under the same token the service stores, so showSoftInputFromInputMethod with
        // service.windowToken is answered by showMySoftInput above.
        InputMethodPrivilegedOperationsRegistry.put(token, operations);
        // Zero leaves the EditText's default input type.
        if (inputType != 0) {
            editor.setInputType(inputType);
        }
        editor.setImeOptions(imeOptions);
        // connection() runs first as an argument and fills editorInfo from the editor, so
        // startInput sees its current type and options.
        inputMethod.startInput(connection(), editorInfo);
        show();
    }

    ImeHost() {
        this(0, 0);
    }

    /**
     * A new connection on each call, so restart re-reads the editor's options into editorInfo.
     */
    private InputConnection connection() {
        return new InputConnectionWrapper(editor.onCreateInputConnection(editorInfo), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Recorded before dispatch, so events appear in takeSent whether or not the editor
                // handles them.
                sent.add(event);
                return editor.dispatchKeyEvent(event);
            }
        };
    }

    /** Shows the keyboard, as when the user taps the editor. */
    void show() {
        // SHOW_EXPLICIT marks the request as coming from the user, as a tap on the editor would.
        inputMethod.showSoftInput(InputMethod.SHOW_EXPLICIT, null);
        idle();
    }

    /** Starts input again on the same editor, as Android does when the editor restarts it. */
    void restart() {
        inputMethod.restartInput(connection(), editorInfo);
        idle();
    }

    LatinKeyboardView view() {
        return ReflectionHelpers.getField(service, "keyboardView");
    }

    /** The name of the keyboard shown: qwerty, symbols, symbols_shift or gamepad. */
    String shown() {
        for (String name : KEYBOARDS) {
            // Compared by identity with the keyboard the view holds; a keyboard matching no known
            // field gives "none".
            if (ReflectionHelpers.getField(service, name.replace("_s", "S") + "Keyboard") == view().getKeyboard()) {
                return name;
            }
        }
        return "none";
    }

    Keyboard.Key key(int code) {
        for (Keyboard.Key key : view().getKeyboard().getKeys()) {
            // Matches only the first code of each key; null when the shown keyboard has no such
            // key.
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    /** Presses the key of that code by a touch down and up at its place; false if none shows. */
    boolean press(int code) {
        Keyboard.Key key = key(code);
        if (key == null) {
            return false;
        }
        touch(MotionEvent.ACTION_DOWN, key);
        touch(MotionEvent.ACTION_UP, key);
        return true;
    }

    /** Touches the middle of that key. */
    void touch(int action, Keyboard.Key key) {
        // Integer division; for example, a key at x 100 with width 81 is touched at x 140.
        touch(action, key.x + key.width / 2, key.y + key.height / 2);
    }

    /** Types each character of text by pressing its key. */
    void type(String text) {
        for (char c : text.toCharArray()) {
            press(c);
        }
    }

    void touch(int action, float x, float y) {
        time += 10;
        // Key coordinates are inside the view's padding, so the padding is added to reach the same
        // spot in view coordinates.
        MotionEvent event = MotionEvent.obtain(time, time, action, x + view().getPaddingLeft(), y + view().getPaddingTop(), 0);
        view().dispatchTouchEvent(event);
        event.recycle();
        // Idled after every touch, so work the service posts has run before the next touch or
        // check.
        idle();
    }

    /** Drags a finger across the keyboard from one point to another at an even, quick pace. */
    void swipe(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Five moves 10 ms apart; for example, from x 32 to 608 each step advances 115.2.
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** The key events sent, each as DOWN or UP and its key code name, and forgets them. */
    String takeSent() {
        StringBuilder out = new StringBuilder();
        for (KeyEvent event : sent) {
            out.append(out.length() > 0 ? " " : "").append(event.getAction() == KeyEvent.ACTION_DOWN ? "DOWN " : "UP ")
                    .append(keyName(event.getKeyCode()));
            if (event.getMetaState() != 0) {
                // Meta state is printed in hex; for example, shift gives "+meta41".
                out.append("+meta").append(Integer.toHexString(event.getMetaState()));
            }
        }
        sent.clear();
        return out.toString();
    }

    /** The name of a key code without KEYCODE_, as KeyEvent names it, or the number. */
    static String keyName(int code) {
        // Scans KeyEvent's public int fields named KEYCODE_ and returns the first whose value
        // equals code.
        for (java.lang.reflect.Field field : KeyEvent.class.getFields()) {
            try {
                if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == code) {
                    // substring(8) drops the eight characters of "KEYCODE_".
                    return field.getName().substring(8);
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Codes KeyEvent does not name, such as 504, come back as the number.
        return String.valueOf(code);
    }

    static void idle() {
        // Runs every task posted to the main looper, including the show and hide requests queued
        // by the privileged operations.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
