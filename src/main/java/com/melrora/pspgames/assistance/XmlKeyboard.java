/*
 * Keeps a reference to the Enter key while the base Keyboard parses the layout, so setImeOptions
 * can relabel it later without searching the keys.
 */
package com.melrora.pspgames.assistance;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

/**
 * A keyboard loaded from an XML layout in res/xml, whose Enter key (code 10) is labelled after
 * the editor's IME action.
 */
public class XmlKeyboard extends Keyboard {

    /**
     * Null when the layout has no key whose first code is 10.
     */
    private Key enterKey;

    public XmlKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = super.createKeyFromXml(res, parent, x, y, parser);
        // Only the first code is checked. If several keys start with 10, the last one parsed is
        // the one kept.
        if (key.codes[0] == 10) {
            enterKey = key;
        }
        return key;
    }

    /**
     * Labels the Enter key after the action in options: Go, Next, Search or Send, and the plain
     * Enter label for any other action or when the editor asks for no Enter action.
     */
    public void setImeOptions(Resources res, int options) {
        // Layouts without an Enter key are left as they are.
        if (enterKey == null) {
            return;
        }
        int label;
        // IME_FLAG_NO_ENTER_ACTION is kept in the mask, so any options carrying it match none of
        // the action cases. For example, IME_ACTION_SEARCH with that flag falls to the default and
        // gets the Enter label.
        switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                label = R.string.label_go_key;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                label = R.string.label_next_key;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                label = R.string.label_search_key;
                break;
            case EditorInfo.IME_ACTION_SEND:
                label = R.string.label_send_key;
                break;
            default:
                label = R.string.label_enter_key;
                break;
        }
        // Changes the label of the Key object the layout already holds.
        enterKey.label = res.getText(label);
    }
}
