/*
 * Settings screen built from the preferencias XML resource that keeps each preference's summary
 * showing its current value. onCreate fills every summary by walking the preference tree through
 * initSummary into updatePrefSummary. It then asks ValidacaoCampos for invalid required fields and
 * shows a dialog listing them. Between onResume and onPause the activity listens for preference
 * changes: each change refreshes that key's summary, and a change to prefRingtone also plays the
 * chosen sound once as a preview.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.EnumEfeitosSonoros;
import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;
import com.bravaren.h2oAlarm.lib.util.TimePreference;

import java.io.IOException;

public class EdicaoPreferencias extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Runs on every stored change while the screen is resumed; the key names the changed
	 * preference, so only its summary is rebuilt.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Atualiza o summary
		updatePrefSummary(sharedPreferences, key);

		// Executa o som escolhido para demonstracao da opcao escolhida
		if (key.equals("prefRingtone")) {
			// The ringtone value holds the name of an EnumEfeitosSonoros constant; an empty value
			// means no sound and plays nothing.
			CharSequence prefValue = ((ListPreference) findPreference(key)).getValue();

			MediaPlayer player = new MediaPlayer();
			// The preview player is released when it completes, or at once if it never starts.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			try {
				String valor = prefValue.toString();
				if (!"".equals(valor)) {
					// valueOf throws IllegalArgumentException for a name with no matching
					// constant, which the catch below absorbs.
					EnumEfeitosSonoros efeito = EnumEfeitosSonoros.valueOf(valor);
					// The enum's raw resource id, appended to the package name, gives an
					// android.resource URI the player can open.
					Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + efeito.getId());

					player.setDataSource(getApplicationContext(), uri);
					player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					player.setVolume(1f, 1f);

					// prepare loads the resource synchronously and must finish before start.
					player.prepare();
					player.start();				
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// If nothing started (empty value or an exception), the player is released here; a
				// playing one is left for the completion listener.
				if (!player.isPlaying()) {
					player.release();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Registration is paired with onPause, so summaries and previews react only while the
		// screen is in front.
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Recurses through categories and nested screens so that every leaf preference, however deep,
	 * gets its summary set.
	 */
	private void initSummary(SharedPreferences sharedPreferences, Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(sharedPreferences, pCat.getPreference(i));
			}
		} else if (p instanceof PreferenceScreen) {
			PreferenceScreen pCat = (PreferenceScreen) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(sharedPreferences, pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(sharedPreferences, p);
		}

	}

	// Set the summary text for all the {@link Preference} items.
	private void setSummaryAll(PreferenceScreen preferenceScreen) {
		for (int i = 0; i < preferenceScreen.getPreferenceCount(); ++i) {
			Preference preference = preferenceScreen.getPreference(i);
			if (preference instanceof ListPreference) {
				ListPreference listPref = (ListPreference) preference;
				preference.setSummary(listPref.getEntry());
			} else if (preference instanceof EditTextPreference) {
				EditTextPreference editPref = (EditTextPreference) preference;
				if (editPref.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					if (editPref.getText() != null) {
						String value = "";
						for (int j = 0; j < editPref.getText().length(); j++) {
							value += "*";
						}
						preference.setSummary(value);
					}
				} else {
					preference.setSummary(editPref.getText());
				}
			} else if (preference instanceof PreferenceScreen) {
				setSummaryAll((PreferenceScreen) preference);
			}
		}
	}

	private void updatePrefSummary(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for a key that has no preference on this screen, and the
		// overload below then returns at once.
		Preference p = findPreference(key);
		updatePrefSummary(sharedPreferences, p);
	}

	@SuppressWarnings("deprecation")
	private void updatePrefSummary(SharedPreferences sharedPreferences, Preference p) {
		// Each branch below matches one key and assumes that key's widget type; a key matching
		// none leaves the summary unchanged.
		if (p == null || p.getKey() == null)
			return;
		if (p.getKey().equals("prefRingtone")) {
			ListPreference listPref = (ListPreference) p;
			CharSequence entry = listPref.getEntry();
			if (null != entry) {
				listPref.setSummary(getText(R.string.valor) + ": " + entry);
			}
		}
		// The weight summary shows the unit's name, so a unit change also rewrites the prefPeso
		// summary from the newly stored sigla.
		if (p.getKey().equals("prefUnidadePeso")) {
			ListPreference listPref = (ListPreference) p;
			CharSequence entry = listPref.getEntry();
			if (null != entry) {
				listPref.setSummary(getText(R.string.valor) + ": " + entry);
			}
			// Looked up by key rather than taken from p, since p here is the unit list.
			EditTextPreference editPref = (EditTextPreference) findPreference("prefPeso");
			if (editPref.getText() != null) {
				String sigla = sharedPreferences.getString("prefUnidadePeso", "");
				// The summary joins the weight description, a newline, the valor label and the
				// typed weight followed by the unit name in brackets, e.g. 70 [unit name];
				// getEnumBySigla maps the stored sigla to that unit.
				editPref.setSummary((getText(R.string.pref_peso_desc) + "\n" + getText(R.string.valor) + ": "
						+ editPref.getText() + " [" + getString(EnumUnidadesMedidas.getEnumBySigla(sigla).getIdStringNome()) + "]"));
			}
		}
		if (p.getKey().equals("prefUnidadeVolume")) {
			ListPreference listPref = (ListPreference) p;
			if (null != listPref.getEntry()) {
				listPref.setSummary(getText(R.string.valor) + ": " + listPref.getEntry());
			}
		}
		// Builds the same text as the unit branch, so both paths leave the weight summary
		// identical.
		if (p.getKey().equals("prefPeso")) {
			EditTextPreference editPref = (EditTextPreference) p;
			if (editPref.getText() != null) {
				String sigla = sharedPreferences.getString("prefUnidadePeso", "");
				editPref.setSummary((getText(R.string.pref_peso_desc) + "\n" + getText(R.string.valor) + ": " + editPref.getText()
						+ " [" + getString(EnumUnidadesMedidas.getEnumBySigla(sigla).getIdStringNome()) + "]"));
			}
		}
		// Shows the chosen entry label, not the raw value, beneath the quantity description.
		if (p.getKey().equals("prefQuantidade")) {
			ListPreference listPref = (ListPreference) p;
			if (null != listPref.getEntry()) {
				listPref.setSummary((getText(R.string.quantidade_alarmes_desc) + "\n" + getText(R.string.valor) + ": " + listPref
						.getEntry()));
			}
		}
		// TimePreference exposes its stored time through getText, placed after the start-time
		// description.
		if (p.getKey().equals("prefHoraInicial")) {
			TimePreference editPref = (TimePreference) p;
			if (editPref.getText() != null) {
				editPref.setSummary((getText(R.string.horario_inicial_desc) + "\n" + getText(R.string.valor) + ": " + editPref
						.getText()));
			}
		}
		if (p.getKey().equals("prefHoraFinal")) {
			TimePreference editPref = (TimePreference) p;
			if (editPref.getText() != null) {
				editPref.setSummary((getText(R.string.horario_final_desc) + "\n" + getText(R.string.valor) + ": " + editPref.getText()));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hardware volume keys then adjust the notification stream, the same stream the ringtone
		// preview plays on.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		addPreferencesFromResource(R.xml.preferencias);

		// Only top-level items are iterated here; initSummary descends into groups itself.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			Preference p = getPreferenceScreen().getPreference(i);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			initSummary(sharedPreferences, p);
		}

		ValidacaoCampos valida = new ValidacaoCampos(this, PreferenceManager.getDefaultSharedPreferences(this));
		// An empty string means every required field is valid; otherwise the text is appended to
		// the first-run message.
		String alert = valida.camposPreferenciasObrigatoriosInvalidos();

		if (!"".equals(alert)) {
			// From Honeycomb on, mostrarDialog adds the alert icon through setIconAttribute, which
			// needs that API level; older versions build the same dialog without an icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mostrarDialog(alert);
			} else {
				AlertDialog.Builder alertDialogPrimeiraVez = new AlertDialog.Builder(this);
				alertDialogPrimeiraVez.setTitle(R.string.alert_dialog_primeira_vez_titulo).setMessage(
						getString(R.string.alert_dialog_primeira_vez_msg) + alert).setNeutralButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Nao for necessario fazer nada aqui.
									}
								});
				AlertDialog alertDialog = alertDialogPrimeiraVez.create();
				alertDialog.show();
			}
		}
	}

	/**
	 * Same first-run dialog as the pre-Honeycomb branch, with the platform alert icon; the neutral
	 * button only dismisses it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void mostrarDialog(String alert) {
		AlertDialog.Builder alertDialogPrimeiraVez = new AlertDialog.Builder(this);
		alertDialogPrimeiraVez.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.alert_dialog_primeira_vez_titulo)
				.setMessage(getString(R.string.alert_dialog_primeira_vez_msg) + alert).setNeutralButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Nao for necessario fazer nada aqui.
							}
						});
		alertDialogPrimeiraVez.create().show();

	}
}
