/*
 * Handles a tap on a tool item. It clears the item's new badge, refreshes the list adapter so the
 * badge is redrawn without it, and then runs the item's own click action.
 */
package com.netease.mpay;

import android.view.View;
import android.widget.BaseAdapter;

class ExpandToggleListener implements View.OnClickListener {
    final ToolItemBinder binder;
    final LoginCenterFragment.ToolItem group;
    ExpandToggleListener(ToolItemBinder binder, LoginCenterFragment.ToolItem group) { this.binder = binder; this.group = group; }
    @Override
    public void onClick(View v) {
        group.showNewBadge = false;
        BaseAdapter adapter = (BaseAdapter) binder.owner.listView.getAdapter();
        adapter.notifyDataSetChanged();
        group.clickAction.onClick(v);
    }
}
