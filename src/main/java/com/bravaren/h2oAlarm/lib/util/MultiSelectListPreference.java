/*
 * Turns ListPreference's single-choice dialog into a multiple-choice one. onPrepareDialogBuilder
 * turns the stored "~"-joined value into checked flags, and the click listener keeps those flags
 * current. onDialogClosed then joins the checked entry values and stores them if the change
 * listener accepts. The flags array is shared by both callbacks, so the dialog must be prepared
 * before it is closed.
 */
package com.bravaren.h2oAlarm.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ListPreference em que o usuario marca varias opcoes; os valores marcados sao gravados juntos,
 * separados por "~".
 */
public class MultiSelectListPreference extends ListPreference {

	private static final String SEPARADOR = "~";

	/**
	 * One flag per entry value, at the same indexes as getEntryValues, rebuilt each time the
	 * dialog opens.
	 */
	private boolean[] marcados;

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * "2~3~4" gives [2, 3, 4], and an empty value gives a single "" element. The list is an
	 * ArrayList, so callers can change it.
	 */
	public static List<String> deserialize(String valor) {
		return new ArrayList<String>(Arrays.asList(valor.split(SEPARADOR)));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] valores = getEntryValues();
		List<String> escolhidos = deserialize(getValue());
		marcados = new boolean[valores.length];
		// An entry starts checked only when its exact value is in the stored list.
		for (int i = 0; i < valores.length; i++) {
			marcados[i] = escolhidos.contains(valores[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), marcados, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				marcados[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference's own handling expects a single choice, so it is not called.
		if (positiveResult) {
			List<String> escolhidos = new ArrayList<String>();
			CharSequence[] valores = getEntryValues();
			for (int i = 0; i < valores.length; i++) {
				if (marcados[i]) {
					escolhidos.add(valores[i].toString());
				}
			}
			// Values are joined in entry order, not click order, and with nothing checked the
			// stored value is "". With seven entries and the first and last unchecked, this gives
			// "2~3~4~5~6".
			String valor = TextUtils.join(SEPARADOR, escolhidos);
			if (callChangeListener(valor)) {
				setValue(valor);
			}
		}
	}
}
