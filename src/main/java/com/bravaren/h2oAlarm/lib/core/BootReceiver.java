/*
 * On each broadcast it receives, re-registers the stored alarms with the system when the "alarme"
 * preference is on, using a fresh GerenciadorAlarmes and AlarmeService; any exception shows an
 * error message and prints the stack trace.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.util.MensagemUtil;

public class BootReceiver extends BroadcastReceiver {

	private SharedPreferences prefs = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean ativo = prefs.getBoolean("alarme", false);
			if (ativo) {
				GerenciadorAlarmes gerenciador = new GerenciadorAlarmes(context);
				AlarmeService alarmeService = new AlarmeService(context, gerenciador);

				// Clearing every request code first means only the active rows end up scheduled.
				alarmeService.cancelarAlarmes();
				alarmeService.gerarAlarmes();
			}
		} catch (Exception e) {
			MensagemUtil.mensagem(context, R.string.msg_erro);
			e.printStackTrace();
		}
	}
}
