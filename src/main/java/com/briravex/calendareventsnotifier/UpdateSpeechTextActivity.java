/*
 * Lets the user edit a speech text passed in the value extra. When Save is tapped, it returns the
 * edited text under the same extra with RESULT_OK. Below the editor, a read-only list shows a
 * header and one row per speech-text modifier, with its value and description taken from
 * ApplicationPreferences. Every text change invalidates the options menu, so Save appears only
 * while the text is non-empty. The keyboard is raised on the first resume and hidden on each
 * pause.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.List;

public class UpdateSpeechTextActivity extends AppCompatActivity implements TextWatcher {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_VALUE = "value";
	
	private EnhancedArrayAdapter iAdapter;
	/**
	 * Set once the keyboard has been requested, so later resumes do not raise it again.
	 */
	private boolean iInitialized;
	
	public UpdateSpeechTextActivity() {
		iInitialized = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.update_speech_text_activity);
        iAdapter = new EnhancedArrayAdapter(this, new int[]{R.layout.speech_text_wildcard_header_list_item, R.layout.speech_text_wildcard_list_item});
        ((ListView) findViewById(R.id.wildcards_list)).setAdapter(iAdapter);
        // Without a title extra, the activity keeps its default title.
        if(getIntent().hasExtra(EXTRA_TITLE)) setTitle (getIntent().getStringExtra(EXTRA_TITLE));
    	EditText editText = ((EditText) findViewById(R.id.text)); 
    	editText.setText(getIntent().hasExtra(EXTRA_VALUE) ? getIntent().getStringExtra(EXTRA_VALUE) : "");
    	// Registered after the initial text is set, so loading the value does not fire
    	// onTextChanged.
    	editText.addTextChangedListener(this);
		initializeWildcardsList();
		// Back or up navigation leaves this result in place, so only Save reports RESULT_OK.
		setResult(RESULT_CANCELED);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}

	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(getActivity());
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        AdsUtilities.resumeAds(getActivity());
		if (! iInitialized) {
			requestKeyboard((EditText) findViewById(R.id.text));
			iInitialized = true;
		}
	}
	
	@Override
	protected void onPause() {
		releaseKeyboard();
        AdsUtilities.pauseAds(getActivity());
		super.onPause();
	}
	
	private void requestKeyboard (EditText iTextView) {
		Editable text = iTextView.getText();
		// Moves the cursor to the end of any existing text before the keyboard is shown.
		if ((text != null) && (text.length() > 0)) iTextView.setSelection(text.length());
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}
	
	private void releaseKeyboard () {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * Runs again after each invalidateOptionsMenu call. Save is shown only when the field holds at
	 * least one character.
	 */
	@Override  
    public synchronized boolean onCreateOptionsMenu (Menu iMenu) {  
		Editable text = ((EditText) findViewById(R.id.text)).getText();
		getMenuInflater().inflate(R.menu.update_speech_text_activity, iMenu);
    	iMenu.findItem(R.id.save).setVisible((text != null) && (text.length() > 0));
    	return true;  
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.save:
				Editable text = ((EditText) findViewById(R.id.text)).getText();
				// Checks for an empty field here as well. When the field is empty, nothing happens
				// and the activity stays open.
				if ((text != null) && (text.length() != 0)) {
	        		setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_VALUE, text.toString()));
					finish();
				}
				break;
		}
    	return true;
	}

	/**
	 * Builds the header row followed by one row per modifier key. Values and descriptions are read
	 * at the same index as the keys, so those lists must be at least as long as the key list.
	 */
	private void initializeWildcardsList() {
		List<String> keys = ApplicationPreferences.SpeechTextModifiers.getKeys();
		List<String> values = ApplicationPreferences.SpeechTextModifiers.getValues();
		List<String> descriptions = ApplicationPreferences.SpeechTextModifiers.getDescriptions();
		List<EnhancedListItem> objects = new ArrayList<EnhancedListItem>();
		WildcardHeaderListItem header = new WildcardHeaderListItem(iAdapter);
		objects.add(header);
		int count = keys.size();
		for (int i = 0; i < count; i ++)
			objects.add(new WildcardListItem(iAdapter, keys.get(i), values.get(i), descriptions.get(i)));
		iAdapter.reload(objects);
	}
	
	@Override
	public void afterTextChanged(Editable iEditable) {}

	@Override
	public void beforeTextChanged(CharSequence iValue, int iStart, int iCount, int iAfter) {}

	@Override
	public void onTextChanged(CharSequence iValue, int iStart, int iBefore, int iCount) {
        // Makes onCreateOptionsMenu run again, so Save's visibility follows the current text.
        invalidateOptionsMenu();
	}
	
	/**
	 * Header row that cannot be clicked, with a fixed layout and nothing to bind.
	 */
	private class WildcardHeaderListItem extends EnhancedListItem {

		protected WildcardHeaderListItem(EnhancedArrayAdapter iAdapter) {
			super(iAdapter);
		}

		@Override
		public boolean isEnabled() { return false; }
		
		@Override
		public int getLayout() { return R.layout.speech_text_wildcard_header_list_item; }
		@Override
		public void initializeView(Context iContext, View iView, int iPosition) { }
		
	}
	
	/**
	 * Row that cannot be clicked, showing one modifier's value and description.
	 */
	private class WildcardListItem extends EnhancedListItem {
		
		private String iValue;
		private final String iDescription;
		
		protected WildcardListItem(EnhancedArrayAdapter iAdapter, String iKey, String iValue, String iDescription) {
			super(iAdapter);
			this.iValue = iValue;
			this.iDescription = iDescription;
		}
		
		@Override
		public int getLayout() { return R.layout.speech_text_wildcard_list_item; }
		
		@Override
		public boolean isEnabled() { return false; }

		@Override
		public void initializeView(Context iContext, View iView, int iPosition) {
			((TextView) iView.findViewById(R.id.description)).setText(iDescription);
			((TextView) iView.findViewById(R.id.value)).setText(iValue);
			
		}
		
	}
	
	public Activity getActivity() { return this; }

}
