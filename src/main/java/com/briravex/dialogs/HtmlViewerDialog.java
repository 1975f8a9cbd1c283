/*
 * Shows a web page from a URL in a dialog. The back key steps back through the page history before
 * it closes the dialog.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.calendareventsnotifier.R;

public class HtmlViewerDialog extends AlertDialog {
    private WebView iWebView;

    private HtmlViewerDialog(Context context) { super(context, R.style.AppThemeDialog); }

    public HtmlViewerDialog(Context context, String url) {
        this(context);
        init(url);
    }

    private void init(String url) {
        LayoutInflater layout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout.inflate(R.layout.html_viewer, null, false);
        iWebView = (WebView) view.findViewById(R.id.web_view);
        iWebView.loadUrl(url);
        setView(view);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the web history first and dismisses the dialog only when there is no
        // earlier page.
        if (iWebView.canGoBack()) iWebView.goBack();
        else super.onBackPressed();
    }
}
