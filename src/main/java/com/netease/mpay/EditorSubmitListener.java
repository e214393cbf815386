/*
 * Lets the soft keyboard's Done, Go or Send action submit the owner's form, just as a button
 * would.
 */
package com.netease.mpay;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorSubmitListener implements TextView.OnEditorActionListener {
    final AccountDialog owner;

    EditorSubmitListener(AccountDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEND) {
            owner.submit();
            handled = true;
        }
        // Returning false for any other action leaves it to the platform's default handling, such
        // as moving focus for Next.
        return handled;
    }
}
