/*
 * Abstract screen for editing an ordered list of snooze time strings and a switch that says
 * whether they are used; subclasses supply the stored values, their descriptions, the edit dialog
 * and the code that saves them. The list lives in a DataProvider shown through a drag-and-drop
 * wrapped adapter. Every change goes through redraw, which refreshes the menu and rows and slides
 * the undo bar in or out depending on whether the provider reports a last deleted item. A static
 * handler posts a delayed message that ends the chance to undo. The edited list and switch state
 * survive recreation through the saved state and are handed to setSnoozeTimes when finish runs.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.advrecyclerview.DraggableArrayAdapter;
import com.h6ah4i.android.advrecyclerview.common.data.DataProvider;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.List;

public abstract class SnoozeTimesEditionActivity extends AppCompatActivity implements
        DraggableArrayAdapter.OnDrawableArrayAdapterEventListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, Animation.AnimationListener {
    /**
     * Static, so it is shared across activity instances; each onCreate makes the new instance its
     * owner so delayed messages reach the live activity.
     */
    private static SnoozeTimesEditionActivityHandler iHandler = null;
    private DataProvider iDataProvider = new DataProvider();
    private RecyclerView.Adapter iAdapter = null;
    private Switch iEnabledCheckBox = null;
    private TextView iEnabledText = null;
    /**
     * True while the undo bar is hidden or hiding; redraw uses it to start each show or hide
     * animation only once per transition.
     */
    private boolean iUndeleteButtonHidden = true;
    private Animation iShowUndeleteButtonAnimation = null, iHideUndeleteButtonAnimation = null;

    protected abstract boolean areSnoozeTimesEnabled ();
    protected abstract List<String> getSnoozeTimes ();
    protected abstract String getSnoozeTimeLongDescription (String snoozeTime);
    protected abstract SetSnoozeTimeDialog getSnoozeTimeEditionDialog (String value);
    protected abstract void setSnoozeTimes (boolean enabled, List<String> snoozeTimesList);
    protected abstract String getSnoozeTimeEditedValue(SetSnoozeTimeDialog dialog);
    protected abstract String getEnableSnoozeTimesTitle ();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (iHandler == null) iHandler = new SnoozeTimesEditionActivityHandler();
        iHandler.setOwner(this);
        setContentView(R.layout.snooze_times_edition_activity);
        // After recreation the saved list wins over the subclass values, so unsaved edits survive
        // a rotation; a null list leaves the provider empty.
        List<String> snoozeTimes = (savedInstanceState != null) ? savedInstanceState.getStringArrayList("snoozeTimes") : getSnoozeTimes();
        if (snoozeTimes != null) for (String snoozeTime : snoozeTimes) iDataProvider.addItem(snoozeTime);
        findViewById(R.id.use_snooze_times_layout).setOnClickListener(this);
        iEnabledText = (TextView) findViewById(R.id.use_snooze_times_title); iEnabledText.setText(getEnableSnoozeTimesTitle());
        iEnabledCheckBox = (Switch) findViewById(R.id.use_snooze_times_checkbox);  iEnabledCheckBox.setOnCheckedChangeListener(this);
        findViewById(R.id.restore_button).setOnClickListener(this);
        final RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        // The wrapped adapter, not the inner one, is the one given to the RecyclerView and the one
        // redraw notifies.
        iAdapter = dragMgr.createWrappedAdapter(new DraggableArrayAdapter(this, iDataProvider));
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(iAdapter);
        ((RecyclerView) findViewById(R.id.list)).setItemAnimator(new RefactoredDefaultItemAnimator());
        dragMgr.attachRecyclerView((RecyclerView) findViewById(R.id.list));
        // Both animations report to this activity, and onAnimationEnd compares the instance to
        // decide the bar's final visibility.
        iShowUndeleteButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.show_from_bottom); iShowUndeleteButtonAnimation.setAnimationListener(this);
        iHideUndeleteButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom); iHideUndeleteButtonAnimation.setAnimationListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
        // Forced, so the list enablement and the first redraw happen even when the switch already
        // shows the wanted state.
        setEnabled((savedInstanceState != null) ? savedInstanceState.getBoolean("snoozeTimesEnabled") : areSnoozeTimesEnabled(), true);
        // The result is set up front, so the caller gets OK however the screen is left.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        iHandler.unsetOwner(this);
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("snoozeTimes", getEditedSnoozeTimes());
        // Saved under the keys onCreate reads back.
        outState.putBoolean("snoozeTimesEnabled", iEnabledCheckBox.isChecked());
    }

    /**
     * Without forze it does nothing when the switch already matches; either way a change rebinds
     * every row so icons switch between normal and disabled, and the add menu item follows the
     * switch.
     */
    private void setEnabled (boolean enabled, boolean forze) {
        if (iEnabledCheckBox.isChecked() != enabled || forze) {
            iEnabledCheckBox.setChecked(enabled);
            findViewById(R.id.list).setEnabled(enabled);
            redraw();
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed filters out the callback caused by setChecked inside setEnabled, so only a
        // user touch on the switch gets here.
        if (buttonView.isPressed()) setEnabled(isChecked, true);
    }

    @Override
    public DraggableArrayAdapter.DrawableItem onNewDrawableItemRequired(DraggableArrayAdapter parentAdapter, DataProvider dataProvider) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return new SnoozeTimeIntervalDrawableItem(parentAdapter, dataProvider, inflater.inflate(R.layout.snooze_times_interval_list_item, null));
    }

    public void onClick(View view) {
        // Tapping anywhere on the row flips the switch; the new state always differs, so the
        // unforced call still applies it.
        if (view.getId() == R.id.use_snooze_times_layout) setEnabled(! iEnabledCheckBox.isChecked(), false);
        else if (view.getId() == R.id.restore_button) {
            // Restores the last deleted item; redraw then hides the undo bar if the provider no
            // longer reports a deleted item.
            iDataProvider.undelete();
            redraw();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.snooze_times_edition_activity, menu);
        // The add action only appears while snooze times are on; invalidateOptionsMenu in redraw
        // reruns this.
        menu.findItem(R.id.add_new_snooze_interval).setVisible(iEnabledCheckBox.isChecked());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up goes through onBackPressed, which ends in finish, so the edits are saved on that path
        // too.
        if (itemId == android.R.id.home) onBackPressed();
        else if (itemId == R.id.add_new_snooze_interval) onAddNewStarted();
        return true;
    }

    /**
     * Every way out of the screen saves the switch state and the current list through the subclass
     * before closing.
     */
    public synchronized void finish() {
        setSnoozeTimes(iEnabledCheckBox.isChecked(), getEditedSnoozeTimes());
        super.finish();
    }

    private ArrayList<String> getEditedSnoozeTimes() {
        ArrayList<String> snoozeTimes = new ArrayList<String>();
        // Entries are read in provider order, so the saved list follows that order; toString
        // yields the stored snooze string.
        for (int i = 0, count = iDataProvider.getCount(); i < count; i++) snoozeTimes.add(iDataProvider.getItem(i).toString());
        return snoozeTimes;
    }

    private synchronized void onAddNewStarted () {
        // A null value asks the subclass for an empty editor; an accepted value is appended at the
        // end of the list.
        SetSnoozeTimeDialog dialog = getSnoozeTimeEditionDialog(null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iDataProvider.addItem(getSnoozeTimeEditedValue((SetSnoozeTimeDialog) dialog));
                redraw();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    public void onAnimationStart(Animation animation) {}

    public void onAnimationEnd(Animation animation) {
        // The bar ends visible after the show animation and gone after the hide animation.
        findViewById(R.id.deleted_layout).setVisibility((iShowUndeleteButtonAnimation == animation) ? View.VISIBLE : View.GONE);
        // Ending the hide animation restarts the handler's countdown, which on expiry asks the
        // provider to cancel the undo and redraws.
        if (iHideUndeleteButtonAnimation == animation) iHandler.cancelUndelete();
    }

    public void onAnimationRepeat(Animation animation) {}

    /**
     * Binds one row; it remembers the data item last bound, and edit and delete act on that item.
     */
    private class SnoozeTimeIntervalDrawableItem extends DraggableArrayAdapter.DrawableItem implements View.OnClickListener {
        private DataProvider.Data iData = null;

        SnoozeTimeIntervalDrawableItem(DraggableArrayAdapter parentAdapter, DataProvider dataProvider, View view) {
            super(parentAdapter, dataProvider, view);
        }

        public void onBindView(View view, DataProvider.Data data, int dataIndex) {
            boolean enabled = iEnabledCheckBox.isChecked();
            // The item is fetched from the provider by dataIndex rather than taken from the data
            // argument.
            iData = getDataProvider().getItem(dataIndex);
            ((TextView) view.findViewById(R.id.title)).setText(getSnoozeTimeLongDescription(iData.toString()));  ((TextView) view.findViewById(R.id.title)).setEnabled(enabled);
            ((ImageView) view.findViewById(R.id.edit)).setEnabled(enabled); ((ImageView) view.findViewById(R.id.edit)).setImageResource(enabled ? R.drawable.ic_edit : R.drawable.ic_edit_disabled); ((ImageView) view.findViewById(R.id.edit)).setOnClickListener(this);
            ((ImageView) view.findViewById(R.id.delete)).setEnabled(enabled); ((ImageView) view.findViewById(R.id.delete)).setImageResource(enabled ? R.drawable.ic_delete : R.drawable.ic_delete_disabled); ((ImageView) view.findViewById(R.id.delete)).setOnClickListener(this);
            ((ImageView) view.findViewById(R.id.drag)).setEnabled(enabled);
            view.findViewById(R.id.item_layout).setOnClickListener(this);
            // The separator is hidden on the first row, so dividers appear only between items.
            view.findViewById(R.id.header).setVisibility((dataIndex == 0) ? View.GONE : View.VISIBLE);
        }

        private void edit () {
            // The dialog opens with the current value; accepting replaces the item's object in
            // place, keeping its position, and redraw rebinds the rows.
            SetSnoozeTimeDialog dialog = getSnoozeTimeEditionDialog(iData.toString());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    iData.object = getSnoozeTimeEditedValue((SetSnoozeTimeDialog) dialog);
                    redraw();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        }

        private void delete() {
            ((TextView) findViewById(R.id.last_deleted_snooze_time)).setText(getSnoozeTimeLongDescription(iData.toString()));
            getDataProvider().removeItem(iData);
            // Each delete restarts the five second countdown, so a second delete within the window
            // resets it rather than adding a second timer.
            iHandler.cancelUndelete();
            redraw();
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.edit) edit();
            else if (view.getId() == R.id.delete) delete();
        }

        @Override
        public View getContainer(View view) {
            return (iEnabledCheckBox.isChecked())?view.findViewById(R.id.item_layout):null;
        }

        @Override
        public View getDragHandle(View view) {
            return (iEnabledCheckBox.isChecked())?view.findViewById(R.id.drag):null;
        }
    }

    /**
     * Shared refresh after any change: menu, rows and the undo bar state.
     */
    private void redraw () {
        invalidateOptionsMenu();
        iAdapter.notifyDataSetChanged();
        DataProvider.Data deletedData = iDataProvider.getLastDeleted();
        // Only a change between having and not having a deleted item starts an animation;
        // clearAnimation drops any one still running so the new one starts cleanly.
        if (deletedData != null && iUndeleteButtonHidden) {
            findViewById(R.id.deleted_layout).clearAnimation(); findViewById(R.id.deleted_layout).startAnimation(iShowUndeleteButtonAnimation);
            iUndeleteButtonHidden = false;
        } else if (deletedData == null && ! iUndeleteButtonHidden) {
            findViewById(R.id.deleted_layout).clearAnimation(); findViewById(R.id.deleted_layout).startAnimation(iHideUndeleteButtonAnimation);
            iUndeleteButtonHidden = true;
        }
    }

    /**
     * Delivers the undo expiry message to whichever activity currently owns it.
     */
    private static class SnoozeTimesEditionActivityHandler extends EnhancedHandler {
        private static final int CANCEL_UNDELETE = 1;
        /**
         * 5000 ms, so a deleted item can be restored for five seconds after the last restart of
         * the countdown.
         */
        private static final long CANCEL_UNDELETE_TIMEOUT = 5000L;

        protected void onHandleMessage(Message msg) {
            // On expiry the provider drops its undo state, and redraw then hides the bar.
            if (msg.what == CANCEL_UNDELETE) {
                ((SnoozeTimesEditionActivity) getOwner()).iDataProvider.cancelUndelete();
                ((SnoozeTimesEditionActivity) getOwner()).redraw();
            }
        }

        /**
         * Drops a pending expiry without running it.
         */
        public void undeleteCancelled() {
            removeMessages(CANCEL_UNDELETE);
        }

        // Restarts the countdown after which the last deleted item can no longer be restored
        public void cancelUndelete() {
            // Removing first keeps at most one expiry message queued.
            removeMessages(CANCEL_UNDELETE);
            sendEmptyMessageDelayed(CANCEL_UNDELETE, CANCEL_UNDELETE_TIMEOUT);
        }

        @Override
        protected void onOwnerUnassigned() {
            // A pending expiry is dropped when the owner goes, rather than being handled after the
            // activity is gone.
            undeleteCancelled();
        }
    }
}
