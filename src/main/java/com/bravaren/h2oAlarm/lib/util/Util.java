package com.bravaren.h2oAlarm.lib.util;

import android.content.Context;

import com.bravaren.h2oAlarm.lib.constantes.Constantes;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Funcoes de apoio usadas pelas telas e pelo alarme.
 */
public class Util {

	/**
	 * A versao paga eh a instalada sob o pacote Constantes.PACKAGE_PRO.
	 */
	public static boolean isProVersion(Context context) {
		return Constantes.PACKAGE_PRO.equals(context.getPackageName());
	}

	public static String capitalizeString(String texto) {
		if (texto == null || texto.isEmpty()) {
			return texto;
		}
		return texto.substring(0, 1).toUpperCase() + texto.substring(1);
	}

	/**
	 * O dia da semana do momento informado, por extenso no idioma do aparelho ("quinta-feira").
	 */
	public static String formatarSemanaLong(Context context, long dataMillis) {
		return new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale).format(new Date(dataMillis));
	}

	/**
	 * Padrao do String.format para um volume: duas casas abaixo de 10 (0,52 gal), nenhuma a partir
	 * de 10 (245 ml).
	 */
	public static String getFormatacao(float volume) {
		return volume < 10 ? "%.2f" : "%.0f";
	}
}
