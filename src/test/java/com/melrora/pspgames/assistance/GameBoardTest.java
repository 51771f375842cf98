/*
 * Robolectric tests that drive GameBoard through ImeHost and check only what can be observed from
 * outside: the keyboard shown, key events and editor text, stored preferences, started activities,
 * notifications, registered receivers and fullscreen. Preferences are committed before an ImeHost
 * is built or restarted, because the tests rely on GameBoard reading them when input starts.
 * Robolectric gives each test a fresh application, so preferences and notifications do not carry
 * over between tests.
 */
package com.melrora.pspgames.assistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Each job of GameBoard, driven as Android drives it: by ImeHost, and by touches on its view. */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call returns a new editor. commit writes synchronously, so the value is in place before
     * the next host starts.
     */
    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    private static ImeHost gamepad() {
        // Stored before the host is built, because the mode is read when input starts. Tests
        // elsewhere show "1" is stored for the gamepad and "0" for qwerty.
        prefs().putString("confinputmode", "1").commit();
        return new ImeHost();
    }

    @Test
    public void startShowsTheKeyboardThatTheStoredModeNames() {
        ImeHost host = new ImeHost();
        // The channel exists even though confnotification was never set.
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("GAMEPAD"));
        assertTrue(host.service.isInputViewShown());
        assertEquals("qwerty", host.shown());
        assertEquals("gamepad", gamepad().shown());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLoadsOneSymbolsLayoutForBothSymbolKeyboards() {
        ImeHost host = new ImeHost();
        // Key code -2 switches to the symbols keyboard.
        host.press(-2);
        assertNotNull(host.key('1'));
        assertNotNull(host.key(-11));
        // In landscape the shifted symbols keyboard still carries the '1' key, as the unshifted
        // one does.
        host.press(-1);
        assertEquals("symbols_shift", host.shown());
        assertNotNull(host.key('1'));
    }

    @Test
    public void typingCommitsTextAndSendsDigitsEnterAndDeleteAsKeys() {
        ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        // None of these characters produces a key event; takeSent below holds only the later
        // letters, so they were committed as text.
        host.type("hi. ");
        assertEquals("hi. ", host.editor.getText().toString());
        assertTrue("the editor's caps mode shifts", host.view().isShifted());
        host.type("yo");
        // While shifted, letters are sent as key events with meta state 0x41, KeyEvent's
        // META_SHIFT_ON with META_SHIFT_LEFT_ON, instead of being committed.
        assertEquals("DOWN Y+meta41 UP Y+meta41 DOWN O+meta41 UP O+meta41", host.takeSent());
        host.press(-5);
        // The DEL removes the second letter, which leaves "hi. Y" before the digit.
        assertEquals("DOWN DEL UP DEL", host.takeSent());
        host.press(-2);
        host.type("7");
        host.press(10);
        // On symbols the digit is also sent as a key. The single-line editor inserts no newline
        // for ENTER, as the text check below shows.
        assertEquals("DOWN 7 UP 7 DOWN ENTER UP ENTER", host.takeSent());
        assertEquals("hi. Y7", host.editor.getText().toString());
    }

    @Test
    public void shiftEndsAtASeparatorUnlessTappedTwiceWithin800ms() {
        ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT, 0);
        host.press(-1);
        assertTrue(host.view().isShifted());
        host.press(' ');
        assertFalse(host.view().isShifted());
        // ImeHost spaces touches 10 ms apart, so this second tap comes within 800 ms of the first
        // and turns on caps lock, which the following space does not end.
        host.press(-1);
        host.press(' ');
        assertTrue("caps lock", host.view().isShifted());
    }

    @Test
    public void modeChangeSwitchesToSymbolsAndShiftBetweenSymbolSets() {
        ImeHost host = new ImeHost();
        host.press(-2);
        assertEquals("symbols", host.shown());
        host.press(-1);
        assertEquals("symbols_shift", host.shown());
        host.press(-1);
        assertEquals("symbols", host.shown());
        // The last shift returns from symbols_shift to symbols, and -2 then leaves the symbols
        // keyboards for qwerty.
        host.press(-1);
        host.press(-2);
        assertEquals("qwerty", host.shown());
    }

    @Test
    public void ctrlAndAltSendLettersWithMetaStateAndOtherKeysAsPresses() {
        ImeHost host = new ImeHost();
        // Key -99 turns ctrl on; pressing it again turns it off. The letter carries meta 0x3000,
        // KeyEvent's ctrl flags.
        host.press(-99);
        host.type("c");
        assertEquals("DOWN C+meta3000 UP C+meta3000", host.takeSent());
        host.press(-99);
        // Key -6 does the same for alt, giving meta 0x12.
        host.press(-6);
        host.type("x");
        assertEquals("DOWN X+meta12 UP X+meta12", host.takeSent());
        host.press(-6);
        host.press(-10);
        // The qwerty keyboard carries keys 505 and 509 itself, since press would return false for
        // a key that is not shown.
        host.press(505);
        host.press(509);
        host.press(-2);
        host.press(-1);
        // -2 and -1 lead to symbols_shift, which carries the function keys -11 and -22. Mode
        // switches add no events.
        host.press(-11);
        host.press(-22);
        assertEquals("DOWN ESCAPE UP ESCAPE DOWN DPAD_UP UP DPAD_UP DOWN DPAD_DOWN UP DPAD_DOWN"
                + " DOWN F1 UP F1 DOWN F12 UP F12", host.takeSent());
    }

    @Test
    public void enterKeyIsLabelledAfterTheEditorsAction() {
        ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Search", host.key(10).label.toString());
        // The flag makes the search action give the plain Enter label, and restart re-reads the
        // editor's options into the EditorInfo.
        host.editor.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        host.restart();
        assertEquals("Enter", host.key(10).label.toString());
    }

    @Test
    public void gameKeyAndSwipesSwitchKeyboardsAndStoreTheMode() {
        ImeHost host = new ImeHost();
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app());
        host.press(-101);
        assertEquals("gamepad", host.shown());
        assertEquals("1", stored.getString("confinputmode", null));
        int width = host.view().getWidth();
        // A horizontal swipe across 90% of the width, at y 80 inside the keyboard.
        host.swipe(width * 0.05f, 80, width * 0.95f, 80);
        assertEquals("qwerty", host.shown());
        assertEquals("0", stored.getString("confinputmode", null));
        host.swipe(width * 0.95f, 80, width * 0.05f, 80);
        assertEquals("gamepad", host.shown());
        assertEquals("1", stored.getString("confinputmode", null));
        prefs().putBoolean("confswipe", false).commit();
        // Restart applies the stored confswipe value, after which a leftward swipe on qwerty no
        // longer reaches the gamepad.
        host.restart();
        host.swipe(width * 0.95f, 80, width * 0.05f, 80);
        assertEquals("gamepad", host.shown());
    }

    @Test
    public void gamepadSendsXboxCodesFromPressToReleaseAndVibrates() {
        ImeHost host = gamepad();
        // Only the press is sent while the finger stays down; the release waits for the touch to
        // end.
        host.touch(MotionEvent.ACTION_DOWN, host.key(501));
        assertEquals("DOWN BUTTON_A", host.takeSent());
        assertEquals(30, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
        host.touch(MotionEvent.ACTION_UP, host.key(501));
        assertEquals("UP BUTTON_A", host.takeSent());
        host.press(504);
        host.press(102);
        // Key 504 has no mapping here and is sent with its own number as the key code, while key
        // 102 is sent as BUTTON_L1.
        assertEquals("DOWN 504 UP 504 DOWN BUTTON_L1 UP BUTTON_L1", host.takeSent());
        prefs().putString("confdpadtype", "1").commit();
        host.restart();
        host.press(506);
        // With dpad type "1", key 506 sends two downs and then two ups, as a diagonal of up and
        // right.
        assertEquals("DOWN DPAD_UP DOWN DPAD_RIGHT UP DPAD_UP UP DPAD_RIGHT", host.takeSent());
    }

    @Test
    public void gamepadWithoutXboxSendsTheMappedCodes() {
        // 62 is KeyEvent's KEYCODE_SPACE, so B, key 500, sends SPACE.
        prefs().putBoolean("confxbox", false).putString("confmapB", "62").commit();
        ImeHost host = gamepad();
        host.press(500);
        host.press(508);
        host.press(507);
        assertEquals("DOWN SPACE UP SPACE DOWN 508 UP 508 DOWN DPAD_RIGHT UP DPAD_RIGHT", host.takeSent());
        prefs().putString("confdpadtype", "1").commit();
        host.restart();
        host.press(508);
        // With dpad type "1", key 508, which sent its own number before, becomes the down-right
        // diagonal.
        assertEquals("DOWN DPAD_DOWN DOWN DPAD_RIGHT UP DPAD_DOWN UP DPAD_RIGHT", host.takeSent());
    }

    @Test
    public void gamepadTouchReleasesTheKeyItPressedWhereverItEnds() {
        ImeHost host = gamepad();
        host.touch(MotionEvent.ACTION_DOWN, host.key(505));
        // Sliding onto another key neither presses it nor releases the held one.
        host.touch(MotionEvent.ACTION_MOVE, host.key(507));
        host.touch(MotionEvent.ACTION_UP, host.key(507));
        assertEquals("DOWN DPAD_UP UP DPAD_UP", host.takeSent());
        host.touch(MotionEvent.ACTION_DOWN, host.key(501));
        // The finger ends away from A, yet A is the key released.
        host.touch(MotionEvent.ACTION_MOVE, host.view().getWidth() * 0.6f, host.key(509).y + 5);
        host.touch(MotionEvent.ACTION_UP, host.view().getWidth() * 0.6f, host.key(509).y + 5);
        assertEquals("DOWN BUTTON_A UP BUTTON_A", host.takeSent());
        Keyboard.Key b = host.key(500);
        // A swipe starting on B still releases B, and then switches to qwerty.
        host.swipe(b.x + b.width / 2, b.y + b.height / 2, 5, b.y + b.height / 2);
        assertEquals("qwerty", host.shown());
        assertEquals("DOWN BUTTON_B UP BUTTON_B", host.takeSent());
    }

    @Test
    public void gamepadLookFollowsTransparencyMarginsAndButtonCount() {
        prefs().putInt("conftransparancy", 20).putInt("confbuttonmargins", 6).putBoolean("confpreview", true).commit();
        ImeHost host = gamepad();
        // 89/255 is the alpha this test expects for conftransparancy 20.
        assertEquals(89 / 255f, host.view().getAlpha(), 0.001f);
        assertTrue(host.view().isPreviewEnabled());
        Keyboard.Key a = host.key(501);
        Keyboard.Key c = host.key(512);
        // With margin 6 the key's left edge moved 6 pixels right, so 3 pixels left of it lies in
        // the margin, inside A's XML place.
        host.touch(MotionEvent.ACTION_DOWN, a.x - 3, a.y + a.height / 2);
        host.touch(MotionEvent.ACTION_UP, a.x - 3, a.y + a.height / 2);
        // a.width is used because the hidden C has zero width.
        host.touch(MotionEvent.ACTION_DOWN, c.x + a.width / 2, c.y + a.height / 2);
        host.touch(MotionEvent.ACTION_UP, c.x + a.width / 2, c.y + a.height / 2);
        assertEquals("margins and the hidden C send nothing", "", host.takeSent());
        assertNull(c.label);
        prefs().putString("confnumbuttons", "1").commit();
        host.restart();
        // The same Key object c now has its label back, which shows that restart kept the keyboard
        // and updateLayout restored the label from its record.
        assertEquals("C", c.label.toString());
        host.press(501);
        host.press(512);
        assertEquals("DOWN BUTTON_A UP BUTTON_A DOWN BUTTON_C UP BUTTON_C", host.takeSent());
    }

    @Test
    public void settingsOpenFromKeysAndSwipeDownAndTheirValuesApplyAtTheNextStart() {
        ImeHost host = new ImeHost();
        host.press(-9);
        // Key -100 is delivered by calling onKey directly, not by a touch.
        host.service.onKey(-100, null);
        // A vertical swipe from the top edge to near the bottom of the view.
        host.swipe(100, 5, 100, host.view().getHeight() - 5);
        for (int i = 0; i < 3; i++) {
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(GameBoardSettings.class.getName(), started.getComponent().getClassName());
            // Each start carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity
            // is started from a non-activity context such as a service.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        GameBoardSettings settings = Robolectric.buildActivity(GameBoardSettings.class).setup().get();
        for (String key : ("confinputmode conftransparancy confbuttonmargins confxbox confdpadtype confnumbuttons"
                + " confswipe confswipedown confnotification confvibrate confpreview confmapA confmapB confmapX confmapY"
                + " confmapC confmapZ confmapUp confmapUpRight confmapRight confmapDownRight confmapDown confmapDownLeft"
                + " confmapLeft confmapUpLeft").split(" ")) {
            assertNotNull(key, settings.findPreference(key));
        }
        // 96 is KeyEvent's KEYCODE_BUTTON_A.
        assertEquals("96", ((EditTextPreference) settings.findPreference("confmapA")).getText());
        ((ListPreference) settings.findPreference("confinputmode")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("confxbox")).setChecked(false);
        ((EditTextPreference) settings.findPreference("confmapA")).setText("62");
        // Values set through the preference objects reach the default SharedPreferences, and
        // restart applies them: the gamepad shows and A sends SPACE.
        host.restart();
        assertEquals("gamepad", host.shown());
        host.press(501);
        assertEquals("DOWN SPACE UP SPACE", host.takeSent());
    }

    @Test
    public void cancelKeySwipeDownAndBackHideTheKeyboard() {
        // Swipe-down option "2" is the one this test pairs with hiding the keyboard.
        prefs().putString("confswipedown", "2").commit();
        ImeHost host = new ImeHost();
        host.press(-3);
        assertFalse(host.service.isInputViewShown());
        host.show();
        host.swipe(100, 5, 100, host.view().getHeight() - 5);
        assertFalse(host.service.isInputViewShown());
        host.show();
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        // The Back down is consumed while the keyboard shows. The hide request is posted by
        // ImeHost, so the looper must idle before the check.
        assertTrue(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(host.service, state, host));
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(host.service, state, host);
        ImeHost.idle();
        assertFalse(host.service.isInputViewShown());
    }

    @Test
    public void notificationBringsTheKeyboardBackUntilItIsTurnedOff() throws Exception {
        prefs().putBoolean("confnotification", true).commit();
        ImeHost host = new ImeHost();
        // 124743 is the notification id these tests look up.
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(124743);
        assertEquals("GAMEPAD", notification.getChannelId());
        assertEquals("Gamepad Keyboard", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to Show Keyboard", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.press(-3);
        assertFalse(host.service.isInputViewShown());
        // The intent broadcasts to ShowNotificationReceiver, whose show request ImeHost posts to
        // the main looper, hence the idle.
        notification.contentIntent.send();
        ImeHost.idle();
        assertTrue(host.service.isInputViewShown());
        prefs().putBoolean("confnotification", false).commit();
        host.restart();
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(124743));
        // Turning the option off removes both the notification and the receiver.
        assertEquals(0, showReceivers());
        prefs().putBoolean("confnotification", true).commit();
        host.restart();
        // Turning it on again registers exactly one receiver, with no duplicates across restarts.
        assertEquals(1, showReceivers());
        // Destroying the service unregisters its receiver.
        host.controller.destroy();
        assertEquals(0, showReceivers());
        // Switching back to the keyboard creates the service anew in the same process.
        ImeHost again = new ImeHost();
        again.press(-3);
        shadowOf(app().getSystemService(NotificationManager.class)).getNotification(124743).contentIntent.send();
        ImeHost.idle();
        assertTrue(again.service.isInputViewShown());
    }

    /**
     * Counts only ShowNotificationReceiver registrations among the application's receivers.
     */
    private static int showReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            count += wrapper.broadcastReceiver instanceof ShowNotificationReceiver ? 1 : 0;
        }
        return count;
    }

    @Test
    public void fullscreenOnlyAtOrBelowTheMaximumHeight() {
        // Qualifiers are set before each host is built, so each service reads that configuration.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land");
        assertFalse(new ImeHost().service.onEvaluateFullscreenMode());
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        assertTrue(new ImeHost().service.onEvaluateFullscreenMode());
    }
}
