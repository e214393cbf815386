package com.netease.mpay.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

/**
 * The account suggestions under the URS field: the given accounts that begin with the typed text,
 * then the typed name completed with each mail domain.
 */
public class AutoCompleteHelper {
    /**
     * The domain a bare name is completed with when the caller gives none.
     */
    private static final String[] DEFAULT_DOMAINS = {"163.com"};

    /**
     * Fills the suggestion list from the field's text and attaches the returned watcher, which
     * refreshes the list and shows or hides it on each change; without the watcher no list shows on
     * typing. accounts and domains may be null.
     */
    public static TextWatcher attach(Activity activity, final AutoCompleteTextView input, int itemLayout,
                                     int textViewId, final String[] accounts, String[] domains) {
        // A null domains uses the default list; an empty array gives no address suggestions.
        final String[] mailDomains = domains != null ? domains : DEFAULT_DOMAINS;
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, itemLayout, textViewId) {
            @Override
            public Filter getFilter() {
                // The watcher fills the list itself, so the field's own filtering keeps it as it is.
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        return new FilterResults();
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                    }
                };
            }
        };
        input.setAdapter(adapter);
        // The field's own filtering never starts; only the watcher opens the list.
        input.setThreshold(Integer.MAX_VALUE);
        // Filled now so the list matches any text already in the field, though it only opens after
        // an edit.
        fill(adapter, input.getText().toString(), accounts, mailDomains);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fill(adapter, s.toString(), accounts, mailDomains);
                // Opens only with suggestions and focus, so text set while the field is unfocused
                // does not pop the list up.
                if (adapter.getCount() > 0 && input.hasFocus()) {
                    input.showDropDown();
                } else {
                    input.dismissDropDown();
                }
            }
        };
        input.addTextChangedListener(watcher);
        return watcher;
    }

    /**
     * Suggestions equal to the text are left out, so a chosen suggestion does not reopen the list.
     */
    private static void fill(ArrayAdapter<String> adapter, String text, String[] accounts, String[] domains) {
        // Cleared first, so every call rebuilds the list in order: matching accounts, then
        // completed addresses.
        adapter.clear();
        if (accounts != null) {
            for (String account : accounts) {
                // Case-sensitive prefix match. An empty text lists every account, and an exact
                // match is dropped.
                if (account.startsWith(text) && !account.equals(text)) {
                    adapter.add(account);
                }
            }
        }
        int at = text.indexOf('@');
        String name = at < 0 ? text : text.substring(0, at);
        String typedDomain = at < 0 ? "" : text.substring(at + 1);
        // Text that is empty or starts with '@' gets no address suggestions.
        if (name.length() > 0) {
            for (String domain : domains) {
                String address = name + "@" + domain;
                // getPosition skips an address already added from the accounts, so it is not
                // listed twice.
                if (domain.startsWith(typedDomain) && !address.equals(text) && adapter.getPosition(address) < 0) {
                    adapter.add(address);
                }
            }
        }
    }

    /**
     * The list shows only in portrait; in landscape the soft keyboard takes the screen.
     */
    public static boolean isDropdownEnabled(Activity activity) {
        // Any orientation other than landscape, undefined included, enables the list.
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideDropDown(AutoCompleteTextView input) {
        input.dismissDropDown();
    }
}
