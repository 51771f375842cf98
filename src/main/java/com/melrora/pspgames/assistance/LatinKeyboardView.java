/*
 * Extends KeyboardView with two modes that switchKeyboard selects. In the gamepad mode,
 * updateLayout moves and resizes each key from its recorded XML place, and heldKeys sits between
 * the base view and the real listener. heldKeys drops the base view's releases and keeps the
 * pressed code in heldCode until releaseHeld sends it. onTouchEvent tracks whether a finger is
 * down and calls releaseHeld when the touch ends. Outside the gamepad mode every callback passes
 * straight through and the view keeps full opacity and proximity correction.
 */
package com.melrora.pspgames.assistance;

import android.content.Context;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;

/**
 * The view GameBoard shows its keyboards in. On the gamepad the keys are drawn at buttonAlpha with
 * buttonMargin pixels kept around them, the C and Z buttons show only with showNumberButtons, and
 * the key that a touch pressed is the key released when that touch ends, wherever the finger is
 * then.
 */
public class LatinKeyboardView extends KeyboardView {

    /**
     * Key codes of the gamepad's C and Z buttons, which updateLayout hides unless
     * showNumberButtons is set.
     */
    private static final int KEYCODE_BUTTON_C = 512;
    private static final int KEYCODE_BUTTON_Z = 513;
    /**
     * Sentinel in heldCode meaning no gamepad key waits for its release.
     */
    private static final int NO_KEY = Integer.MIN_VALUE;

    /**
     * True from a touch's first event until its ACTION_UP or ACTION_CANCEL, and set before the
     * base view handles the event, so listener calls made during that event already see it.
     */
    public boolean touching;
    public int buttonAlpha = 255;
    public int buttonMargin;
    public boolean showNumberButtons;

    private boolean gamepad;
    private OnKeyboardActionListener listener;
    /**
     * Code of the gamepad key whose press was sent and whose release is still owed to listener.
     */
    private int heldCode = NO_KEY;
    // The place and label each gamepad key has in its XML layout, before margins or hiding.
    private final HashMap<Keyboard.Key, Rect> places = new HashMap<>();
    private final HashMap<Keyboard.Key, CharSequence> labels = new HashMap<>();

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        this.listener = listener;
        // The base view only ever calls heldKeys, which forwards to the listener kept here, so
        // every release can be filtered on the gamepad.
        super.setOnKeyboardActionListener(heldKeys);
    }

    /** Shows keyboard; gamepad is true only for the gamepad, which gets the gamepad look. */
    public void switchKeyboard(Keyboard keyboard, boolean gamepad) {
        // Released before the keyboard changes, so a gamepad key held at the switch still gets its
        // release.
        releaseHeld();
        this.gamepad = gamepad;
        setKeyboard(keyboard);
        updateLayout();
    }

    /** Applies buttonAlpha, buttonMargin and showNumberButtons to the gamepad. */
    public void updateLayout() {
        setAlpha(gamepad ? buttonAlpha / 255f : 1f);
        // Only a key's own area hits it, so that margins and hidden keys send nothing.
        setProximityCorrectionEnabled(!gamepad);
        if (!gamepad) {
            return;
        }
        // Recomputes every key from its recorded place, so repeated calls after a settings change
        // do not add margins twice.
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            // A key is recorded the first time this loop sees it, while it still has its XML
            // geometry and label. Entries stay for the life of the view.
            if (!places.containsKey(key)) {
                places.put(key, new Rect(key.x, key.y, key.x + key.width, key.y + key.height));
                labels.put(key, key.label);
            }
            Rect place = places.get(key);
            // Worked example: with showNumberButtons false, a key whose first code is 512 or 513
            // is hidden, and every other key is shown.
            boolean shown = showNumberButtons || (key.codes[0] != KEYCODE_BUTTON_C && key.codes[0] != KEYCODE_BUTTON_Z);
            // Worked example: a key at x 100 with width 80 and buttonMargin 6 becomes x 106 with
            // width 68. The next call starts again from 100 and 80.
            key.x = place.left + buttonMargin;
            key.y = place.top + buttonMargin;
            // Math.max keeps a margin wider than half the key from giving a negative size. A
            // hidden key gets zero size, so no touch can land on it.
            key.width = shown ? Math.max(0, place.width() - 2 * buttonMargin) : 0;
            key.height = shown ? Math.max(0, place.height() - 2 * buttonMargin) : 0;
            key.label = shown ? labels.get(key) : null;
        }
        invalidateAllKeys();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int action = me.getActionMasked();
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        boolean handled = super.onTouchEvent(me);
        // Released after the base view has handled the up or cancel event, so the held code's
        // release follows any callback that event caused.
        if (!touching) {
            releaseHeld();
        }
        return handled;
    }

    private void releaseHeld() {
        if (heldCode != NO_KEY) {
            // heldCode is cleared before the listener runs, so a nested call to releaseHeld from
            // that listener finds nothing and cannot send the release twice.
            int code = heldCode;
            heldCode = NO_KEY;
            listener.onRelease(code);
        }
    }

    // Passes every call on to GameBoard, except that on the gamepad a key is released only by
    // releaseHeld: when its touch ends, another key is pressed, or the touch becomes a swipe.
    private final OnKeyboardActionListener heldKeys = new OnKeyboardActionListener() {
        @Override
        public void onPress(int primaryCode) {
            if (gamepad) {
                // A new press first releases any key still held, so at most one gamepad code is
                // down at a time.
                releaseHeld();
                if (primaryCode == 0) {
                    return; // the touch hit no key
                }
                heldCode = primaryCode;
            }
            listener.onPress(primaryCode);
        }

        @Override
        public void onRelease(int primaryCode) {
            // On the gamepad the base view's releases are dropped, because it would release the
            // key under the finger rather than the key that was pressed.
            if (!gamepad) {
                listener.onRelease(primaryCode);
            }
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            listener.onKey(primaryCode, keyCodes);
        }

        @Override
        public void onText(CharSequence text) {
            listener.onText(text);
        }

        @Override
        public void swipeLeft() {
            // A touch that turns into a swipe releases its held key before the swipe is reported,
            // so the release comes before the swipe's effect.
            releaseHeld();
            listener.swipeLeft();
        }

        @Override
        public void swipeRight() {
            releaseHeld();
            listener.swipeRight();
        }

        @Override
        public void swipeDown() {
            releaseHeld();
            listener.swipeDown();
        }

        @Override
        public void swipeUp() {
            releaseHeld();
            listener.swipeUp();
        }
    };
}
