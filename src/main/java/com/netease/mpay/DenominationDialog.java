/*
 * Shows a cancelable dialog with a grid of fixed amounts and reports the tapped one to a
 * DenominationListener. The inner adapter builds one button per entry of its denominations array.
 * When a maxLimit string is given, it disables the amounts above it using CodecUtil.compareAmount.
 * Each button's DenominationItemClickListener reaches back through the adapter's outer field to
 * call the listener and then dismiss the dialog.
 */
package com.netease.mpay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.GridViewNoScroll;
import com.netease.mpay.widget.R;

public class DenominationDialog {
    public interface DenominationListener {
        void onSelected(int amount);
    }


    Dialog dialog;
    DenominationListener listener;


    /**
     * Shortcut that passes a null maxLimit to the full constructor.
     */
    public DenominationDialog(Activity activity, String title, DenominationListener listener) {
        this(activity, title, null, listener);
    }

    /**
     * maxLimit stays a string and is only compared inside the adapter's getView, each time a cell
     * is bound.
     */
    public DenominationDialog(Activity activity, String title, String maxLimit,
                              DenominationListener listener) {
        dialog = new Dialog(activity, R.style.NeteaseMpay_AlertDialog);
        this.listener = listener;

        dialog.setContentView(R.layout.netease_mpay__selector_mcard_denomination_dialog);
        dialog.setCancelable(true);
        // Back press and taps outside both close the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

        TextView textView = (TextView)dialog.findViewById(R.id.netease_mpay__selector_options_title);
        textView.setText(title);

        GridViewNoScroll optionsGrid = (GridViewNoScroll)dialog.findViewById(R.id.netease_mpay__selector_options);
        // The adapter uses this application context, not the activity, for inflation, strings and
        // colors.
        optionsGrid.setAdapter(new DenominationAdapter(activity.getApplicationContext(), maxLimit));
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }


    class DenominationAdapter extends BaseAdapter {
        // Enclosing dialog, reached by the item click listeners
        final DenominationDialog outer = DenominationDialog.this;

        private Context context;
        private Resources resources;

        /**
         * Values are offered in this order, and the position in getView and getItem indexes straight
         * into this array.
         */
        final int[] denominations = {10, 20, 30, 50, 100, 200, 300, 500};
        private String maxLimit;

        public DenominationAdapter(Context context, String maxLimit) {
            this.context = context;
            resources = context.getResources();

            this.maxLimit = maxLimit;
        }

        @Override
        public int getCount() {
            return denominations.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the amount boxed as an Integer; i must lie in 0 to 7 or the array access
            // throws.
            return denominations[i];
        }

        @Override
        public long getItemId(int i) {
            // Ids equal positions in the fixed array.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // Recycled views are reused as they are and only fresh cells are inflated, with
            // attachToRoot false so the grid attaches them itself.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.netease_mpay__mcard_option_item, viewGroup, false);
            }

            // The option item layout's root must be a TextView, or this cast throws.
            TextView button = (TextView) v;

            // The label is the amount followed by the unit string; for example, position 4 gives
            // "100" followed by the unit.
            String buttonText = String.valueOf(denominations[i]) +
                    context.getString(R.string.netease_mpay__mcard_selector_option_unit);

            button.setText(buttonText);

            // A new listener is attached on each bind, so a recycled view always reports the
            // position it currently shows.
            button.setOnClickListener(new DenominationItemClickListener(this, i));

            boolean enabled = true;

            // A denomination is disabled when it is above the limit; with no limit (null) every
            // value stays enabled.
            if (maxLimit != null &&
                    CodecUtil.compareAmount(maxLimit, String.valueOf(denominations[i])) < 0) {
                // If compareAmount orders amounts numerically, a maxLimit of "50" leaves 10
                // through 50 enabled and disables 100 and above.
                enabled = false;
            }

            // Disabling the view stops its clicks, so the listener set above does not fire for
            // amounts over the limit; color and background only mirror that state.
            button.setEnabled(enabled);
            button.setTextColor(
                    resources.getColor( enabled ?
                            R.color.netease_mpay__selector_option_text_highlight:
                            R.color.netease_mpay__selector_option_text_normal));
            button.setBackgroundResource(
                    enabled ? R.drawable.netease_mpay__button_prominent : R.drawable.netease_mpay__button_disabled);

            return v;
        }

    }
}
