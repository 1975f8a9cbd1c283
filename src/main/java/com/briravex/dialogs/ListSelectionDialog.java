/*
 * Shows a list of descriptions to choose from and returns the values of the checked rows. Rows get
 * check boxes when several may be chosen and radio buttons when only one may be. Check state lives
 * in the list items rather than the views; row clicks and control toggles change it, and
 * notifyDataSetChanged redraws the rows. In single mode, choosing an unchecked row first clears a
 * checked one, while choosing the checked row changes nothing. After each change the positive
 * button is enabled only while at least one row is checked.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
    private ListViewAdapter iAdapter;

    private ListSelectionDialog(Context context) { super(context, R.style.AppThemeDialog); }

    /**
     * Multiple selection, where each row whose value is in selectedValues starts checked.
     */
    public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> selectedValues) {
    	this(context);
        init(title, descriptions, values, true, selectedValues);
    }

    /**
     * Single selection, where a null selectedValue starts with nothing checked.
     */
    public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String selectedValue) {
    	this(context);
        init(title, descriptions, values, false, (selectedValue == null)?null:Arrays.asList(selectedValue));
    }

    /**
     * The arrays are wrapped as lists, and a null selectedValues array starts with nothing
     * checked.
     */
    public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String[] selectedValues) {
        this(context, title, Arrays.asList(descriptions), Arrays.asList(values), ((selectedValues == null)?null:Arrays.asList(selectedValues)));
    }

    public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String selectedValue) {
    	this(context, title, Arrays.asList(descriptions), Arrays.asList(values), selectedValue);
    }

    private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        /**
         * Fixed at construction; it decides whether every row shows check boxes or radio buttons.
         */
        private final boolean iMultiSelect;

        ListViewAdapter(Context context, boolean multiSelect) {
            super(context, 0, new ArrayList<ListViewItem>());
            iMultiSelect = multiSelect;
        }

        private View getMultiSelectView(int position, View convertView, ViewGroup parent) {
            ListViewItem item = getItem(position);
            if (convertView == null) {
                LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layout.inflate(R.layout.list_selection_dialog_item, null);
            }
            TextView description = (TextView) convertView.findViewById(R.id.description);
            description.setText(item.getDescription());
            // One row layout holds both a radio button and a check box, and each mode hides the
            // control it does not use.
            convertView.findViewById(R.id.radio).setVisibility(View.GONE);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
            check.setVisibility(View.VISIBLE);
            // The listener is detached before setChecked, so restoring the state on a recycled row
            // does not fire onCheckedChanged and write that state into an item.
            check.setOnCheckedChangeListener(null);
            check.setChecked(item.isChecked());
            check.setOnCheckedChangeListener(this);
            // Both the control and the row carry the position as their tag, which is how the
            // handlers find their item.
            check.setTag(position);
            convertView.setTag(position);
            convertView.setOnClickListener(this);
            return convertView;
        }

        private View getSingleSelectView(int position, View convertView, ViewGroup parent) {
            ListViewItem item = getItem(position);
            if (convertView == null) {
                LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layout.inflate(R.layout.list_selection_dialog_item, null);
            }
            TextView description = (TextView) convertView.findViewById(R.id.description);
            description.setText(item.getDescription());
            convertView.findViewById(R.id.check).setVisibility(View.GONE);
            RadioButton radio = (RadioButton) convertView.findViewById(R.id.radio);
            radio.setVisibility(View.VISIBLE);
            // The radio button is detached and reattached here in the same way as the check box in
            // multi mode.
            radio.setOnCheckedChangeListener(null);
            radio.setChecked(item.isChecked());
            radio.setOnCheckedChangeListener(this);
            radio.setTag(position);
            convertView.setTag(position);
            convertView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (iMultiSelect) return getMultiSelectView(position, convertView, parent);
            else return getSingleSelectView(position, convertView, parent);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // In multi mode, and for any uncheck, the state is recorded; multi mode also updates
            // the positive button. Checking a radio goes through onClick so the previously checked
            // item is cleared.
            if (iMultiSelect || (!checked)) {
                getItem((Integer) compoundButton.getTag()).setChecked(checked);
                if (iMultiSelect) onSelectionChange();
            }
            else onClick(compoundButton);
        }

        @Override
        public void onClick(View view) {
            // Both a tap on a row and a tap that checks a radio button arrive here.
            ListViewItem item = getItem((Integer) view.getTag());
            // In single mode a click on the checked row falls through with no change, so the
            // chosen row stays chosen.
            if ((iMultiSelect) || (item.isChecked())) {
                if (iMultiSelect) {
                    item.swapChecked();
                    onSelectionChange();
                    notifyDataSetChanged();
                }
            } else {
                // Clears the first checked row found and stops there, before the clicked row is
                // checked.
                for (int i = 0; i < getCount(); i++) {
                    ListViewItem item1 = getItem(i);
                    if (item1.isChecked()) {
                        item1.swapChecked();
                        break;
                    }
                }
                item.swapChecked();
                onSelectionChange();
                // Rebinding all rows redraws the cleared radio button, whose view was not touched
                // directly.
                notifyDataSetChanged();
            }
        }

        /**
         * Values of the checked rows in list order, or an empty list when none is checked.
         */
        public List<String> getSelection() {
            List<String> result = new ArrayList<>();
            for (int i=0; i<getCount(); i++) {
                ListViewItem item = getItem(i);
                if (item.isChecked()) result.add(item.getValue());
            }
            return result;
        }

        public boolean checkExists() {
            for (int i=0; i<getCount(); i++) {
                if (getItem(i).isChecked()) return true;
            }
            return false;
        }
    }

    private class ListViewItem {
        private final String iDescription;
        private final String iValue;
        /**
         * The only mutable state in an item. It outlives the row views, which are recycled.
         */
        private boolean iChecked;

        ListViewItem(String description, String value, boolean checked) {
            iDescription = description;
            iValue = value;
            iChecked = checked;
        }

        public String getDescription() { return iDescription; }
        public String getValue() { return iValue; }
        public boolean isChecked() { return iChecked; }
        public void setChecked(boolean value) { iChecked = value; }
        public void swapChecked() { iChecked = !iChecked; }
    }

    /**
     * Enables the positive button only while some row is checked. It expects the dialog to have a
     * positive button by the time a selection changes.
     */
    private void onSelectionChange() { getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAdapter.checkExists()); }

    private void init(String title, List<String> descriptions, List<String> values, boolean multiSelect, List<String> selectedValues) {
        LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout.inflate(R.layout.list_selection_dialog, null);
        setTitle(title);
        iAdapter = new ListViewAdapter(getContext(), multiSelect);
        // A row starts checked when its value is in selectedValues. descriptions must have at
        // least as many entries as values.
        for (int i=0; i<values.size(); i++) iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), ((selectedValues != null) && selectedValues.contains(values.get(i)))));
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(iAdapter);
        setView(view);
    }

    public List<String> getSelection() { return iAdapter.getSelection(); }

    /**
     * Returns the first checked value, or the value of the first row when nothing is checked. For
     * example, values a, b and c with only c checked give c, and with none checked give a. When
     * nothing is checked the list needs at least one row.
     */
    public String getSelected() {
    	List<String> selection = getSelection();
    	return (selection.isEmpty())?iAdapter.getItem(0).getValue():selection.get(0);
    }
}
