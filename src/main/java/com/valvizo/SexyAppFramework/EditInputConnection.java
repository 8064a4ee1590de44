package com.valvizo.SexyAppFramework;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * The soft keyboard's connection to the game view. The view holds no editable text, so what the
 * keyboard types is handed to the event manager as characters and keys.
 */
public class EditInputConnection extends BaseInputConnection {
    private final AndroidUIEventManager mUIEventManager;

    public EditInputConnection(View targetView, boolean fullEditor, AndroidUIEventManager uiEventManager) {
        super(targetView, fullEditor);
        mUIEventManager = uiEventManager;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        getEditable().clear();
        mUIEventManager.HandleCharacters(text);
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        for (int i = 0; i < beforeLength; i++) {
            mUIEventManager.HandleKeyDown(KeyEvent.KEYCODE_DEL);
        }
        return true;
    }

    /**
     * Key presses that type a character arrive as that character, the others as their key code.
     * Editor actions (Done, Go) arrive here as Enter; a finished composing word as one multiple event.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            mUIEventManager.HandleCharacters(event.getCharacters());
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int character = event.getUnicodeChar();
            if (character != 0 && !Character.isISOControl(character)) {
                mUIEventManager.HandleCharacters(new String(Character.toChars(character)));
            } else {
                mUIEventManager.HandleKeyDown(event.getKeyCode());
            }
        }
        return true;
    }
}
