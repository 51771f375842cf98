/*
 * Runs as a JUnit test but serves as a manual driver. It reads the keys system property, splits it
 * on whitespace and feeds each word to an ImeHost on a plain text editor. After each word it
 * prints the shown keyboard, the editor text and the key events drained by takeSent.
 */
package com.melrora.pspgames.assistance;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=GameBoardExample -Dkeys="hello 32 -1 world"
 * Shows GameBoard on an editor as Android would, then presses each key in -Dkeys by a touch on its
 * place: a number that the shown keyboard carries as a key code presses that key, another number
 * of two or more characters is reported, and any other word, a single digit too, types its
 * characters. After each key it prints the keyboard shown, the editor's text and the key
 * events sent.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBoardExample {

    @Test
    public void run() {
        ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT, 0);
        System.out.println("shown: " + host.shown());
        // An unset or blank property splits into one empty word, which the check below skips.
        for (String word : System.getProperty("keys", "").trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            // Allows a leading minus, so special key codes such as -1 count as numbers.
            boolean code = word.matches("-?\\d+");
            // A numeric word is first tried as a key code. For example, 32 presses the key whose
            // code is 32 if the shown keyboard has one.
            if (code && host.press(Integer.parseInt(word))) {
                // pressed as a key code
            } else if (code && word.length() > 1) {
                System.out.println("no key " + word + " on " + host.shown());
            } else {
                for (char c : word.toCharArray()) {
                    if (!host.press(c)) {
                        System.out.println("no key '" + c + "' on " + host.shown());
                    }
                }
            }
            // takeSent also clears the recorded events, so each printed list holds only this
            // word's events.
            System.out.println(word + " -> keyboard: " + host.shown() + ", editor: \"" + host.editor.getText()
                    + "\", key events: [" + host.takeSent() + "]");
        }
    }
}
