/*
 * Backs a list or grid with a fixed List. The count and rows come straight from items, and drawing
 * each row is handed to the ItemBinder.
 */
package com.netease.mpay.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.List;

public class ListHelper {

    /**
     * Shows a list of items in a list or grid: the constructor installs the adapter on the view, and
     * each row, inflated from the given layout, is filled by the binder.
     */
    public static class ItemAdapter extends BaseAdapter {

        /**
         * bind is called for every row shown, recycled rows included, so it must set every field
         * it uses and not only the ones that differ.
         */
        public interface ItemBinder {
            void bind(View view, Object data, int index);
        }

        private final LayoutInflater inflater;
        /**
         * The list is kept by reference; call notifyDataSetChanged after changing it so the view
         * reads getCount again.
         */
        private final List<?> items;
        private final int layout;
        private final ItemBinder binder;

        public ItemAdapter(Context context, AdapterView<? super BaseAdapter> view, List<?> items, int layout,
                           ItemBinder binder) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.layout = layout;
            this.binder = binder;
            // Called last, after every field is assigned, since the view may ask for the count and
            // rows as soon as it has the adapter.
            view.setAdapter(this);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across changes to the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. Passing parent with attachToRoot false gives the
            // inflated root the parent's layout params without adding it to the parent.
            View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
            binder.bind(view, items.get(position), position);
            return view;
        }
    }
}
