/*
 * Shows a web page in a WebView and, when a preference name is passed, an accept/cancel button bar
 * whose choice is stored as a boolean preference under that name. The static show overloads pack
 * the URL, preference name, button labels and a terminate flag into intent extras, which onCreate
 * and onClick read back. Back and up step through the WebView history first and count as cancel
 * only when there is no earlier page. Cancelling with the terminate flag set calls Main's
 * terminate, and onResume finishes the activity whenever Main reports it is terminated.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_activity);
        ((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
   			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this same WebView instead of being handed to another app.
				view.loadUrl(url);
				return false;
   			}
        });
        ((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
        ((TextView) findViewById(R.id.accept_button)).setOnClickListener(this);
        ((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
        ((TextView) findViewById(R.id.cancel_button)).setOnClickListener(this);
        ((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
        // The button bar appears only when a preference name extra exists; show(context, url) sets
        // none, so that page cannot be accepted or cancelled.
        findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME)?View.VISIBLE:View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
    	// The result is RESULT_OK whichever button is pressed; the choice is passed on through the
    	// preference, not the result.
    	setResult(Activity.RESULT_OK);
    	AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
    	AdsUtilities.destroyAds(this);
    	super.onDestroy();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// After the application has been terminated, any HtmlActivity still on the stack closes as
		// soon as it returns to the foreground instead of resuming ads.
		if (Main.getInstance().terminated()) finish();
		else AdsUtilities.resumeAds(this);
	}
    
    @Override
	protected void onPause() {
    	AdsUtilities.pauseAds(this);
		super.onPause();
	}
    
    @Override
    public void onBackPressed() {
   		if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
   		else onClick(findViewById(R.id.cancel_button));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == android.R.id.home) {
    		if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
       		else onClick(findViewById(R.id.cancel_button));
    	}
        // Every item is reported as consumed, including non-home items.
        return true;
    }
    
	@Override
	public void onClick(View view) {
		// Accept stores true and cancel stores false; back or up with no page history also arrive
		// here as cancel.
		ApplicationPreferences.putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), (view.getId() == R.id.accept_button));
		// Termination happens only on cancel, and only when the flag was passed as true; it
		// defaults to false.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (view.getId() == R.id.cancel_button)) Main.getInstance().terminate();
		finish();
	}
	
	public static void show (Context context, String url, String preference, String acceptText, String cancelText) {
		show(context, url, preference, acceptText, cancelText, false);
	}
	
	public static void show (Context context, String url, String preference, String acceptText, String cancelText, boolean terminateIfCancelled) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_PREFERENCE_NAME, preference);
		intent.putExtra(EXTRA_ACCEPT_TEXT, acceptText);
		intent.putExtra(EXTRA_CANCEL_TEXT, cancelText);
		intent.putExtra(EXTRA_TERMINATE_IF_CANCELLED, terminateIfCancelled);
		// Starting an activity from a non-Activity context, such as a service or the application,
		// needs FLAG_ACTIVITY_NEW_TASK.
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void show (Context context, String url, String preference, int acceptText, int cancelText, boolean terminateIfCancelled) {
		// The string resource ids are resolved to text before delegating.
		show(context, url, preference, context.getString(acceptText), context.getString(cancelText), terminateIfCancelled);
	}
	
	public static void show (Context context, String url, String preference, int acceptText, int cancelText) {
		show(context, url, preference, acceptText, cancelText, false);
	}
	
	/**
	 * No preference or labels are set, so the page is shown without the button bar.
	 */
	public static void show (Context context, String url) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
