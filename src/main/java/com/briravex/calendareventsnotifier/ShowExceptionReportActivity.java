/*
 * Shows a crash report passed in through three extras (source, version and stack-trace lines) and
 * lets the user send it through a share chooser or dismiss it. onCreate fills the fields, hiding
 * any that are empty, and wires the send and cancel buttons. Sending builds a plain-text report
 * and opens the chooser; the activity finishes when the chooser returns. Ads are resumed, paused
 * and destroyed alongside the activity lifecycle.
 */
package com.briravex.calendareventsnotifier;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class ShowExceptionReportActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_STACK_TRACE = "stack-trace";

    /**
     * Matched in onActivityResult to close the activity after the chooser returns.
     */
    private static final int SEND_REPORT_CHOOSER_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        setContentView(R.layout.error_report_activity);
        setText(getIntent().getStringExtra(EXTRA_SOURCE), R.id.source, R.id.source_label);
        setText(getIntent().getStringExtra(EXTRA_VERSION), R.id.version, R.id.version_label);
        List<String> stackTrace = getIntent().getStringArrayListExtra(EXTRA_STACK_TRACE);
        // Stack-trace lines are joined with newlines. A null or empty list passes null, so the
        // field and its label are hidden.
        setText((stackTrace == null || stackTrace.isEmpty() ? null : StringUtilities.join(stackTrace, "\n")), R.id.stack_trace, R.id.stack_trace_label);
        findViewById(R.id.send_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
        // Keeps the keyboard closed on open, although the fields are EditText views.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Ads are released before super.onDestroy, just as they are paused before super.onPause.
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

    private void setText(String text, int textId, int labelId) {
    	((EditText) findViewById(textId)).setText(text);
    	// The field and its label are hidden for null or empty text.
    	findViewById(textId).setVisibility((text == null || text.isEmpty() ? View.GONE : View.VISIBLE));
    	findViewById(labelId).setVisibility((text == null || text.isEmpty() ? View.GONE : View.VISIBLE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow acts as Back; true is returned for every item.
        if (item.getItemId() == android.R.id.home) this.onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.cancel_button:
            finish();
    		break;
    	case R.id.send_button:
    		sendErrorReport();
    		break;
    	}
    }

    /**
     * Adds a labelled source line and a labelled version line only when each extra is non-empty,
     * then the raw stack-trace lines. The extra "\n" items plus the join separator leave blank
     * lines after each header.
     */
    private String getErrorReportText() {
    	List<String> result = new ArrayList<String>();
    	String value = getIntent().getStringExtra(EXTRA_SOURCE);
        if (value != null && ! value.isEmpty()) {
        	result.add(String.format("%s: %s", getString(R.string.source), value));
        	result.add("\n");
        }
    	value = getIntent().getStringExtra(EXTRA_VERSION);
        if (value != null && ! value.isEmpty()) {
        	result.add(String.format("%s: %s", getString(R.string.app_version), value));
        	result.add("\n");
        }
        List<String> values = getIntent().getStringArrayListExtra(EXTRA_STACK_TRACE);
        if (values != null && ! values.isEmpty()) {
        	for (String each : values) result.add(each);
        }
        return StringUtilities.join(result, "\n");
    }

    private void sendErrorReport() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.error_report_title));
        intent.putExtra(Intent.EXTRA_TEXT, getErrorReportText());
        // Sends to a fixed recipient with the subject from resources; the "application/txt" type
        // decides which apps the chooser offers.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
        intent.setType("application/txt");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.share_with_title)), SEND_REPORT_CHOOSER_REQUEST_CODE);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes whatever the result code is, so the report screen closes whether the user sent
        // the report or backed out of the chooser.
        switch(requestCode) {
        case SEND_REPORT_CHOOSER_REQUEST_CODE:
            finish();
            break;
        }
	}
}
