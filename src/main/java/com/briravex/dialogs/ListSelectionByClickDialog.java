/*
 * Shows a list of descriptions and reports the value paired with a tapped row to a callback,
 * together with the dialog itself. Rows come from an ArrayAdapter of items, each holding one
 * description and one value. Binding a row makes its item the row's click listener. A tap reports
 * the value without dismissing the dialog, which leaves that to the callback.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionByClickDialog extends AlertDialog {
    private ListViewAdapter iAdapter;
    private OnValueSelected iListener;

    private ListSelectionByClickDialog(Context context) { super(context, R.style.AppThemeDialog); }

    /**
     * Values and descriptions pair by index. The list has one row per value, so descriptions needs
     * at least as many entries, and any extra entries are ignored.
     */
    public ListSelectionByClickDialog(Context context, String title, List<String> descriptions, List<String> values, OnValueSelected listener) {
        this(context);
        init(title, descriptions, values, listener);
    }

    public ListSelectionByClickDialog(Context context, String title, String[] descriptions, String[] values, OnValueSelected listener) {
        this(context, title, Arrays.asList(descriptions), Arrays.asList(values), listener);
    }

    /**
     * The dialog is passed along so the callback can act on it, for instance by dismissing it.
     */
    public interface OnValueSelected { void onSelected(ListSelectionByClickDialog dialog, String value); }

    private class ListViewAdapter extends ArrayAdapter<ListViewItem> {
        /**
         * Resource id 0 is passed because getView inflates its own row layout.
         */
        ListViewAdapter(Context context) { super(context, 0, new ArrayList<ListViewItem>()); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewItem item = getItem(position);
            // A recycled row view is reused, and a new one is inflated only when none is given.
            if (convertView == null) {
                LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layout.inflate(R.layout.list_selection_by_click_dialog_item, null);
            }
            item.getView(convertView);
            return convertView;
        }
    }

    private class ListViewItem implements View.OnClickListener {
        private final String iDescription;
        private final String iValue;

        ListViewItem(String description, String value) {
            iDescription = description;
            iValue = value;
        }

        public View getView(View convertView) {
            TextView description = (TextView) convertView.findViewById(R.id.description);
            description.setText(iDescription);
            // The listener is reset on every bind, so a recycled row reports the item now shown in
            // it.
            convertView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            onItemSelected(iValue);
        }
    }

    private void onItemSelected(String value) {
        // A tap is dropped when no listener was given.
        if (iListener != null) iListener.onSelected(this, value);
    }

    private void init(String title, List<String> descriptions, List<String> values, OnValueSelected listener) {
        LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout.inflate(R.layout.list_selection_dialog, null);
        if (title != null) setTitle(title);
        iAdapter = new ListViewAdapter(getContext());
        for (int i = 0; i < values.size(); i++) iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i)));
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(iAdapter);
        iListener = listener;
        setView(view);
    }
}
