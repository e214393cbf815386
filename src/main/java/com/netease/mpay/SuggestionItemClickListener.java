/*
 * Handler for choosing a suggested account. It reads the account field's current text, hides the
 * list view and passes that text to setUrsText with true.
 */
package com.netease.mpay;

import android.view.View;
import android.widget.AdapterView;

class SuggestionItemClickListener implements AdapterView.OnItemClickListener {
    final UrsBindLoginPage page;

    SuggestionItemClickListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String urs = page.ursInput.getText().toString();
        page.ursList.setVisibility(View.GONE);
        page.setUrsText(urs, true);
    }
}
