/*
 * Wraps the input method interface of one GameBoard service and records each window token on it
 * before the base class handles the token.
 */
package com.melrora.pspgames.assistance;

import android.inputmethodservice.InputMethodService;
import android.os.IBinder;

/**
 * GameBoard's input method interface: the service's own, which also hands the window token that
 * Android attaches on to GameBoard.windowToken, where ShowNotificationReceiver finds it.
 */
public class InputMethodImpl extends InputMethodService.InputMethodImpl {

    private final GameBoard service;

    public InputMethodImpl(GameBoard service) {
        // The qualified super call is needed because InputMethodService.InputMethodImpl is an
        // inner class and must be bound to its enclosing service.
        service.super();
        this.service = service;
    }

    @Override
    public void attachToken(IBinder token) {
        // Stored before super, so windowToken is set even if the base attach then throws, as
        // ImeHost allows for.
        service.windowToken = token;
        super.attachToken(token);
    }
}
