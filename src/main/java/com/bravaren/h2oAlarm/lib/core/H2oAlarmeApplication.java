package com.bravaren.h2oAlarm.lib.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.bravaren.h2oAlarm.lib.AnalyticsTrackers;

/**
 * Classe de inicio da aplicacao. O metodo {@link #onCreate()} eh invocado antes de qualquer activity.
 */
public class H2oAlarmeApplication extends Application {

	@Override
	public void onCreate() {

		try {
			AnalyticsTrackers.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initPreferences();

		super.onCreate();
	}

	private void initPreferences() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Obtem o volume maximo para o stream de notificacao
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// 1000 is the marker for "never set". On first run it becomes the notification stream's
		// maximum, and later values above the maximum are clamped, so 10 with a maximum of 7
		// becomes 7.
		int volumePreferencia = prefs.getInt("prefVolume", 1000);
		if (volumePreferencia == 1000) {
			// Eh a primeira vez que a aplicacao executa. Atualiza o volume de preferencia para o volume maximo.
			editor.putInt("prefVolume", maxVolume);
		} else {
			if (volumePreferencia > maxVolume) {
				editor.putInt("prefVolume", maxVolume);
			}
		}
		try {
			// coloca no pref a versao do code no versionCode
			editor.putInt("versao", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// commit writes synchronously, so the values are saved before onCreate finishes.
		editor.commit();
	}
}
