package com.netease.mpay;

import android.widget.EditText;

/**
 * The owner of an input row, whose field ClearInputClickListener empties.
 */
class InputOwner {
    final InputHolder inputHolder = new InputHolder();

    static class InputHolder {
        EditText inputField;
    }
}
