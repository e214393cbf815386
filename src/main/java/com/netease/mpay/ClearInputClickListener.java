/*
 * Click handler that empties the owner's input field and makes the given layout INVISIBLE, so the
 * layout keeps its space in its parent.
 */
package com.netease.mpay;

import android.view.View;
import android.widget.RelativeLayout;

class ClearInputClickListener implements View.OnClickListener {
    final InputOwner parent;
    final RelativeLayout layout;

    ClearInputClickListener(InputOwner parent, RelativeLayout layout) {
        this.parent = parent;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        parent.inputHolder.inputField.setText("");
        layout.setVisibility(View.INVISIBLE);
    }
}
