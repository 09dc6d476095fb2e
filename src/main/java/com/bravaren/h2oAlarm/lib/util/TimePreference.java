/*
 * Holds the chosen time both in the text field and in the persisted string. onSetInitialValue
 * loads it first, and onBindDialogView splits it into hour and minute for the picker.
 * onDialogClosed formats the picker back to zero-padded "HH:mm" and saves it once the change
 * listener accepts. getHour and getMinute parse that same format and throw on text without a colon
 * or with non-numeric parts.
 */
package com.bravaren.h2oAlarm.lib.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preferencia que escolhe um horario num TimePicker de 24 horas e o grava como texto "HH:mm".
 */
public class TimePreference extends DialogPreference {

	private String text;
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * "07:05" gives 7 here and 5 in getMinute.
	 */
	public static int getHour(String hora) {
		return Integer.parseInt(hora.split(":")[0]);
	}

	public static int getMinute(String hora) {
		return Integer.parseInt(hora.split(":")[1]);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// The field is set first, so change listeners already read the new text.
		this.text = text;
		persistString(text);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// text must already hold a time such as "09:00", which onSetInitialValue provides before
		// any dialog opens.
		picker.setCurrentHour(getHour(text));
		picker.setCurrentMinute(getMinute(text));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Hour 7 and minute 5 become "07:05", and the padding keeps the format that getHour
			// and getMinute parse.
			String valor = String.format("%02d", picker.getCurrentHour()) + ":" + String.format("%02d", picker.getCurrentMinute());
			if (callChangeListener(valor)) {
				setText(valor);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The first time, the XML default is used; after that, the saved string, falling back to
		// the current text.
		setText(restorePersistedValue ? getPersistedString(text) : (String) defaultValue);
	}
}
