package com.bravaren.h2oAlarm.lib.model;

/**
 * Uma linha da tabela alarmes: hora em "HH:mm", situacao 'A' (ativo) ou 'I' (inativo) e androidId,
 * que eh tambem o request code do PendingIntent. proximoAlarme marca o destaque na lista.
 */
public class Alarme {

	private String _id;
	private String hora;
	private Float volume;
	private int androidId;
	private String situacao;
	private boolean proximoAlarme;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public Float getVolume() {
		return volume;
	}

	public void setVolume(Float volume) {
		this.volume = volume;
	}

	public int getAndroidId() {
		return androidId;
	}

	public void setAndroidId(int androidId) {
		this.androidId = androidId;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public boolean isProximoAlarme() {
		return proximoAlarme;
	}

	public void setProximoAlarme(boolean proximoAlarme) {
		this.proximoAlarme = proximoAlarme;
	}
}
