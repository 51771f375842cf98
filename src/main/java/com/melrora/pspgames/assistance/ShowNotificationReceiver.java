/*
 * Registered with a GameBoard instance, whose windowToken it reads when the broadcast arrives. It
 * depends on InputMethodImpl.attachToken having stored that token beforehand.
 */
package com.melrora.pspgames.assistance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

/** Receives the SHOW broadcast that tapping GameBoard's notification sends, and shows the keyboard. */
public class ShowNotificationReceiver extends BroadcastReceiver {

    private final GameBoard service;

    public ShowNotificationReceiver(GameBoard service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The manager and the token both come from the service, not from the receiving context.
        InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though no editor tap requested it.
        imm.showSoftInputFromInputMethod(service.windowToken, InputMethodManager.SHOW_FORCED);
    }
}
