/*
 * Confirmation screen launched for a result. It starts out reporting RESULT_CANCELED and switches
 * to RESULT_OK only when the yes button is pressed before finishing. The back key and the action
 * bar's up arrow go through the same click path as the no button, and the screen's ads are
 * resumed, paused and destroyed in step with the activity lifecycle.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class ExitActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_activity);

        ((TextView) findViewById(R.id.yes_button)).setOnClickListener(this);
        ((TextView) findViewById(R.id.no_button)).setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        AdsUtilities.setAdsVisibility(this, true, new AdsUtilities.AdLoadedListener(this));
        // Default result, so every way of leaving other than the yes button reports a cancel to
        // the caller.
        setResult(Activity.RESULT_CANCELED);
    }
    
    @Override
    protected void onDestroy() {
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
    public void onBackPressed() {
        // Handled like pressing no: the result stays RESULT_CANCELED and the activity finishes.
        onClick(findViewById(R.id.no_button));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == android.R.id.home) onBackPressed();
        // Returns true for every item, so the event is consumed even when it is not the home item.
        return true;
    }
    
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.yes_button) setResult(Activity.RESULT_OK);
		finish();
	}
	
	public static void show (Activity activity, int requestCode) {
		// The caller receives the outcome in its onActivityResult under this requestCode.
		activity.startActivityForResult(new Intent(activity, ExitActivity.class), requestCode);
	}
}
