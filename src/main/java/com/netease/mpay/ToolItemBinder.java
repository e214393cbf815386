/*
 * Fills one tool-grid cell from a LoginCenterFragment.ToolItem: icon, title, enter arrow or wait
 * text depending on enabled, click handling, the new badge, and the dividers between cells.
 */
package com.netease.mpay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.widget.ListHelper;
import com.netease.mpay.widget.R;

class ToolItemBinder implements ListHelper.ItemAdapter.ItemBinder {

    final LoginCenterFragment owner;

    ToolItemBinder(LoginCenterFragment owner) {

        this.owner = owner;
    }

    public void bindToolItem(View view, LoginCenterFragment.ToolItem data, int index) {

        ImageView itemIcon = (ImageView) view.findViewById(R.id.netease_mpay__login_tool_logo);
        TextView itemTitle = (TextView) view.findViewById(R.id.netease_mpay__login_tool_title);

        itemIcon.setImageResource(data.iconRes);
        itemIcon.setEnabled(data.enabled);

        itemTitle.setText(owner.activity
                .getResources().getString(data.titleRes));

        View itemEnter = view.findViewById(R.id.netease_mpay__login_tool_enter);
        if (itemEnter != null) {

            itemEnter.setVisibility(data.enabled ? View.VISIBLE : View.GONE);
        }

        TextView itemWaitMsg = (TextView) view.findViewById(R.id.netease_mpay__login_center_wait);
        if (itemWaitMsg != null) {

            // A null reason shows as empty text, and the message is visible only for disabled
            // tools.
            String waitText = (data.waitText != null ? data.waitText : "");
            itemWaitMsg.setText(waitText);
            itemWaitMsg.setVisibility(data.enabled ? View.GONE : View.VISIBLE);
        }

        view.setOnClickListener(new ExpandToggleListener(this, data));
        view.setEnabled(data.enabled);

        View newRedDot = view.findViewById(R.id.netease_mpay__login_tool_new);
        // The badge shows only on enabled tools.
        newRedDot.setVisibility(data.enabled && data.showNewBadge ? View.VISIBLE
                : View.GONE);

        // Example: with 4 columns, index 3 gives 4 % 4 == 0, so the fourth cell of each row hides
        // its right divider.
        boolean isColumnTail = (index + 1) % LoginCenterFragment.ITEM_COLUMN == 0;

        View columnDiv = view.findViewById(R.id.netease_mpay__login_center_list_item_rightline);
        if (columnDiv != null) {

            columnDiv.setVisibility(isColumnTail ? View.GONE : View.VISIBLE);
        }

        // Example: 6 items give fullRowCount 4, so indices 4 and 5 hide the bottom divider.
        boolean isSingleRowItem = index >= owner.fullRowCount;

        View rowDiv = view.findViewById(R.id.netease_mpay__login_center_list_item_bottomline);
        if (rowDiv != null) {

            rowDiv.setVisibility(isSingleRowItem ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void bind(View view, Object data, int index) {

        // The adapter passes untyped data; every item that buildToolItems supplies is a ToolItem.
        bindToolItem(view, (LoginCenterFragment.ToolItem) data, index);
    }

}
