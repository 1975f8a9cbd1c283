/* Stand-in for the colour picker library (com.c0br4.preference.colorpicker), which no registry here serves: a small dialog with a slider for each channel, a preview and a hexadecimal field. */
package com.c0br4.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, TextWatcher {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final View iPreview;
	private final SeekBar[] iChannels = new SeekBar[4];
	private final EditText iHexValue;
	private OnColorChangedListener iListener;
	private int iColor;
	private boolean iUpdating = false;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		iPreview = new View(context);
		layout.addView(iPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
		for (int i = 0; i < iChannels.length; i++) {
			iChannels[i] = new SeekBar(context);
			iChannels[i].setMax(255);
			iChannels[i].setOnSeekBarChangeListener(this);
			layout.addView(iChannels[i]);
		}
		iChannels[0].setVisibility(View.GONE);
		iHexValue = new EditText(context);
		iHexValue.setVisibility(View.GONE);
		iHexValue.addTextChangedListener(this);
		layout.addView(iHexValue);
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (iListener != null) iListener.onColorChanged(iColor);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
		onColorChanged(initialColor);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) { iListener = listener; }

	/** The alpha slider is the first channel. */
	public void setAlphaSliderVisible(boolean visible) { iChannels[0].setVisibility(visible ? View.VISIBLE : View.GONE); }

	public void setHexValueEnabled(boolean enabled) { iHexValue.setVisibility(enabled ? View.VISIBLE : View.GONE); }

	/** Shows a colour as the one being chosen; the listener hears of it when the user accepts. */
	public void onColorChanged(int color) {
		iColor = color;
		iUpdating = true;
		int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < iChannels.length; i++) iChannels[i].setProgress(values[i]);
		String hex = String.format("%08X", color);
		if (! hex.contentEquals(iHexValue.getText())) iHexValue.setText(hex);
		iPreview.setBackgroundColor(color);
		iUpdating = false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (! iUpdating) onColorChanged(Color.argb(iChannels[0].getProgress(), iChannels[1].getProgress(), iChannels[2].getProgress(), iChannels[3].getProgress()));
	}

	@Override
	public void afterTextChanged(Editable text) {
		if (! iUpdating && text.length() == 8) {
			try {
				onColorChanged((int) Long.parseLong(text.toString(), 16));
			} catch (NumberFormatException e) { }
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) { }
}
