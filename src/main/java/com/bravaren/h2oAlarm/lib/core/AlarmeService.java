package com.bravaren.h2oAlarm.lib.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.Constantes;
import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;
import com.bravaren.h2oAlarm.lib.model.Alarme;
import com.bravaren.h2oAlarm.lib.util.TimePreference;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Schedules one repeating daily alarm per stored alarme, keyed by its androidId, and keeps the
 * situacao column ('A' active, 'I' inactive) in step with AlarmManager.
 */
public class AlarmeService {

	private AlarmManager	mAlarmManager;

	private GerenciadorAlarmes	gerenciador;
	private SharedPreferences	prefs;
	private Context				context;

	public AlarmeService(Context context, GerenciadorAlarmes gerenciador) {
		setGerenciador(gerenciador);
		setContext(context);
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Ativa um alarme.
	 * Use quando quiser dar ciencia no usuario que aquele alarme foi reativado. Neste caso, tambem vai mudar o status de 'I' para 'A'.
	 * @param idAlarme
	 */
	public void ativarAlarme(int idAlarme) {
		// The androidId must exist in the table; the row is saved as active before it is
		// scheduled.
		Alarme alarme = getGerenciador().obterAlarmeByAndroidId(idAlarme);
		alarme.setSituacao("A");
		getGerenciador().atualizar(alarme);

		Calendar calendario = obterCalendarParaAlarme(alarme.getHora());
		// Nothing is scheduled while the "alarme" preference is off, but the row still stays 'A'.
		gerarAlarme(idAlarme, calendario);
	}
	
	/**
	 * Desativa um alarme.
	 * Use quando o usuario cancela um alarme. Neste caso, o status vai de 'A' para 'I'.
	 * @param idAlarme
	 */
	public void desativarAlarme(int idAlarme) {
		Alarme alarme = getGerenciador().obterAlarmeByAndroidId(idAlarme);
		alarme.setSituacao("I");
		getGerenciador().atualizar(alarme);
		// The Intent carries no extras, yet it still matches the one built in gerarAlarme, because
		// PendingIntent matching ignores extras. The request code idAlarme picks which alarm is
		// cancelled.
		Intent intent = new Intent(context, AlarmeReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, idAlarme, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.cancel(pIntent);
	}

	/**
	 * Expects "HH:mm", as written by gravarAlarmes, and returns that time on today's date.
	 */
	private Calendar obterCalendarParaAlarme(String hora) {
		String[] split = hora.split(":");
		int hour = Integer.valueOf(split[0]);
		int minute = Integer.valueOf(split[1]);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	/***
	 * Cancela todos os alarmes, ativos ou nao. 
	 * Use quando deseja cancelar todos os alarmes, ativados ou nao.
	 */
	public void cancelarAlarmes() {
		Intent intent = new Intent(context, AlarmeReceiver.class);
		// Request codes 1 to 29 are covered. gravarAlarmes numbers androidIds from 1.
		for (int i = 1; i < Constantes.MAX_NUMBER_OF_ALARMS; i++) {
			PendingIntent pIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarmManager.cancel(pIntent);
		}
	}

	/**
	 * Distribui os horarios iniciais e finais num array, com a quantidade desejada de alarmes. 
	 * @param horaInicial
	 * @param horaFinal
	 * @param quantidade
	 * @return
	 */
	public Calendar[] calcularAlarmes(String horaInicial, String horaFinal, Long quantidade) {
		// Cria a hora inicial
		Calendar cInicio = Calendar.getInstance();
		cInicio.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(horaInicial));
		cInicio.set(Calendar.MINUTE, TimePreference.getMinute(horaInicial));
		cInicio.set(Calendar.SECOND, 0);
		cInicio.set(Calendar.MILLISECOND, 0);

		// Cria a hora final
		Calendar cFinal = Calendar.getInstance();
		cFinal.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(horaFinal));
		cFinal.set(Calendar.MINUTE, TimePreference.getMinute(horaFinal));
		cFinal.set(Calendar.SECOND, 0);
		cFinal.set(Calendar.MILLISECOND, 0);

		// Both times fall on today's date, so a start after the end gives an empty array. Equal
		// times are accepted.
		if(cInicio.after(cFinal)) {
			// TODO TRATAR O CASO DA HORA FINAL VIRAR O DIA
			
			return new Calendar[0];
		}
		
		// Descobre a diferenca
		long diferenca = (cFinal.getTimeInMillis() - cInicio.getTimeInMillis()) / (quantidade - 1);

		Calendar[] calendars = new Calendar[quantidade.intValue()];

		// Define que o primeiro calendar eh o cInicio
		calendars[0] = cInicio;
		// Define que o ultimo calendar eh o cFinal
		calendars[quantidade.intValue() - 1] = cFinal;

		// Each step adds whole seconds to the previous entry, then zeroes the seconds, so
		// fractions are dropped. Example: 08:00 to 20:00 with 8 gives a step of 102 minutes
		// (08:00, 09:42 ... 18:12), while the last entry stays exactly 20:00.
		for (int i = 1; i < calendars.length - 1; i++) {
			Calendar calendar = Calendar.getInstance();
			// Adiciona a diferenca no calendar anterior
			calendar.setTimeInMillis(calendars[i - 1].getTimeInMillis());
			calendar.add(Calendar.SECOND, (int) (diferenca / 1000));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendars[i] = calendar;
		}
		return calendars;
	}

	/**
	 * Grava os alarmes (no banco sqlite) de acordo com o array passado como parametro
	 * @param quantidade
	 * @param horarios
	 * @param pesoPessoa
	 * @param unidadePeso 
	 */
	public void gravarAlarmes(Long pesoPessoa, Long quantidade, Calendar[] horarios, EnumUnidadesMedidas unidadePeso, EnumUnidadesMedidas unidadeVolume) {
		for (int i = 0; i < horarios.length; i++) {
			Calendar horario = horarios[i];

			Alarme alarme = new Alarme();

			int hour = horario.get(Calendar.HOUR_OF_DAY);
			int minute = horario.get(Calendar.MINUTE);
			// Zero-padded "HH:mm" keeps ORDER BY hora chronological and is what
			// obterCalendarParaAlarme parses.
			alarme.setHora(String.format("%02d", hour) + ":" + String.format("%02d",minute));
			alarme.setVolume(0.0f);
			// androidId starts at 1 and doubles as the PendingIntent request code.
			alarme.setAndroidId(i + 1);
			alarme.setSituacao("A"); // Alarme ativo

			getGerenciador().inserir(alarme);
		}
	}

	public Float calcularVolumeParcial(Long pesoPessoa, int quantidade, float volumeIdeal, EnumUnidadesMedidas unidadePeso, EnumUnidadesMedidas unidadeVolume) {
		// Float division: a quantidade of 0 yields Infinity, not an exception. Example: 1960 / 8 =
		// 245.
		return volumeIdeal / quantidade;
	}
	
	public Float calcularVolumeParcial(Long pesoPessoa, int quantidade, EnumUnidadesMedidas unidadePeso, EnumUnidadesMedidas unidadeVolume) {
		return calcularVolumeParcial(pesoPessoa, quantidade, calcularVolumeIdeal(pesoPessoa, unidadePeso, unidadeVolume).floatValue(), unidadePeso, unidadeVolume);
	}

	/**
	 * Calcula o volume de agua ideal a ser ingerido por um adulto, diariamente.
	 * @param pesoPessoa
	 * @param unidadePeso
	 * @param unidadeVolume
	 * @return
	 */
	public Float calcularVolumeIdeal(Long pesoPessoa, EnumUnidadesMedidas unidadePeso, EnumUnidadesMedidas unidadeVolume) {
		// (Peso em Kg * Fator de conversao da Unidade de peso) * 28 = Volume TOTAL ideal em mililitros (ml). * Fator de conversao da Unidade de volume
		return (pesoPessoa * unidadePeso.getFator() * 28f) * unidadeVolume.getFator(); 
	}

	public int obterQuantidadeAtivos() {
		return gerenciador.obterQuantidadeAtivos();
	}

	/**
	 * Only rows with situacao "A" are scheduled.
	 */
	public void gerarAlarmes() {
		ArrayList<Alarme> alarmes = gerenciador.obterTodos("hora");
		for (Alarme alarme : alarmes) {
			if(alarme.getSituacao().equals("A")) {
				Calendar calendario = obterCalendarParaAlarme(alarme.getHora());
				gerarAlarme(alarme.getAndroidId(), calendario);
			}
		}
	}

	private void gerarAlarme(int androidId, Calendar calendar) {
		Boolean ativo = prefs.getBoolean("alarme", false);
		if (ativo) {
			// A trigger time already past would fire at once, so it moves to tomorrow. At 14:00,
			// "09:30" is scheduled for 09:30 the next day.
			if (calendar.before(Calendar.getInstance())) {
				calendar.add(Calendar.DATE, 1);
			}
			Intent intent = new Intent(getContext(), AlarmeReceiver.class);
			intent.putExtra("notification_title", context.getString(R.string.app_name));
			intent.putExtra("notification_message", context.getString(R.string.notification_message));

			// FLAG_UPDATE_CURRENT with the same androidId replaces any earlier alarm for that id.
			PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), androidId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// With RTC_WAKEUP, alarms will be triggered even if the device is asleep
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public GerenciadorAlarmes getGerenciador() {
		return gerenciador;
	}

	public void setGerenciador(GerenciadorAlarmes gerenciador) {
		this.gerenciador = gerenciador;
	}


}
