/*
 * Shows a Toast from a string resource id, for the long duration in mensagem and the short one in
 * mensagemRapida.
 */
package com.bravaren.h2oAlarm.lib.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Mensagens curtas ao usuario.
 */
public class MensagemUtil {

	public static void mensagem(Context context, int idMensagem) {
		Toast.makeText(context, idMensagem, Toast.LENGTH_LONG).show();
	}

	public static void mensagemRapida(Context context, int idMensagem) {
		Toast.makeText(context, idMensagem, Toast.LENGTH_SHORT).show();
	}
}
