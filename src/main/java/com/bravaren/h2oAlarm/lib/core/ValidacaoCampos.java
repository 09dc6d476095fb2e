package com.bravaren.h2oAlarm.lib.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.Constantes;

/**
 * Valida as preferencias que o calculo dos alarmes le. Obrigatorios: o peso (inteiro acima de 0)
 * e a quantidade de alarmes, que nao tem valor padrao e precisa ser escolhida.
 */
public class ValidacaoCampos {

	private Context context;
	private SharedPreferences prefs;

	public ValidacaoCampos(Context context, SharedPreferences prefs) {
		this.context = context;
		this.prefs = prefs;
	}

	/**
	 * @return "" quando os obrigatorios sao validos; senao uma linha por campo invalido, com o seu
	 *         nome, para acrescentar a mensagem do dialogo da primeira vez.
	 */
	public String camposPreferenciasObrigatoriosInvalidos() {
		StringBuilder invalidos = new StringBuilder();
		if (!isInteiroPositivo(prefs.getString(Constantes.PREFS_PESO, ""))) {
			invalidos.append("\n- ").append(context.getString(R.string.pref_peso));
		}
		if (!isInteiroPositivo(prefs.getString(Constantes.PREFS_QUANTIDADE_ALARMES, ""))) {
			invalidos.append("\n- ").append(context.getString(R.string.quantidade_alarmes));
		}
		return invalidos.toString();
	}

	public boolean isCamposPreferenciaisObrigatoriosValidos() {
		return "".equals(camposPreferenciasObrigatoriosInvalidos());
	}

	/**
	 * Os obrigatorios e os horarios inicial e final, no formato HH:mm.
	 */
	public boolean isCamposPreferenciasValidos() {
		return isCamposPreferenciaisObrigatoriosValidos()
				&& isHora(prefs.getString(Constantes.PREFS_HORA_INICIAL, Constantes.PREFS_HORA_INICIAL_PADRAO))
				&& isHora(prefs.getString(Constantes.PREFS_HORA_FINAL, Constantes.PREFS_HORA_FINAL_PADRAO));
	}

	private boolean isInteiroPositivo(String valor) {
		try {
			return Long.parseLong(valor) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean isHora(String valor) {
		return valor != null && valor.matches("([01]\\d|2[0-3]):[0-5]\\d");
	}
}
