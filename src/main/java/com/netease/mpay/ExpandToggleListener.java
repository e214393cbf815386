package com.netease.mpay;

import android.view.View;
import android.widget.BaseAdapter;

class ExpandToggleListener implements View.OnClickListener {
    final ToolItemBinder holder;
    final LoginCenterFragment.ToolItem group;
    ExpandToggleListener(ToolItemBinder holder, LoginCenterFragment.ToolItem group) { this.holder = holder; this.group = group; }
    @Override
    public void onClick(View v) {
        // Clears the badge before refreshing so the rebuilt row no longer draws it; the click
        // action then runs after the list is redrawn.
        group.showNewBadge = false;
        BaseAdapter adapter = (BaseAdapter) holder.owner.listView.getAdapter();
        adapter.notifyDataSetChanged();
        group.clickAction.onClick(v);
    }
}
