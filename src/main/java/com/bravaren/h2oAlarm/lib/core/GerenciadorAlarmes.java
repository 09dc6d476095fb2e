/*
 * SQLite helper for the single alarmes table that stores each reminder's time, volume, system
 * request code and status. Callers insert, update, list or count rows. Every read turns a cursor
 * row into an Alarme through converteCursorToAlarme and the per-column getters. Each method opens
 * the database on demand through getReadableDatabase or getWritableDatabase.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bravaren.h2oAlarm.lib.model.Alarme;

import java.util.ArrayList;

public class GerenciadorAlarmes extends SQLiteOpenHelper {
    private static final String NOME_BANCO  = "h2oAlarm.db";
    /**
     * Raising this number makes the platform call onUpgrade, which leaves the existing table as it
     * is.
     */
    private static final int    VERSAO_SCHEMA = 4;

    public GerenciadorAlarmes(Context context) {
		super(context, NOME_BANCO, null, VERSAO_SCHEMA);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// androidId holds the request code AlarmeService gives each PendingIntent; situacao is "A"
		// or "I" as written there.
		String[] colunas = {"_id INTEGER PRIMARY KEY AUTOINCREMENT", "hora TEXT ",  "volume REAL", "androidId REAL", "situacao TEXT"};
		String query = "CREATE TABLE alarmes " + "(" + TextUtils.join(", ", colunas) + ");";
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void deletarTudo() {
		SQLiteDatabase db = getWritableDatabase();
		// Dropping and recreating the table removes every row in one step.
		db.execSQL("DROP TABLE IF EXISTS alarmes ");
		onCreate(getWritableDatabase());
	}

	public void inserir(Alarme alarme) {
		ContentValues valores = new ContentValues();
		valores.put("hora", alarme.getHora());
		valores.put("volume", alarme.getVolume());
		valores.put("androidId", alarme.getAndroidId());
		valores.put("situacao", alarme.getSituacao());

		SQLiteDatabase db = getWritableDatabase();
		// "hora" is the null-column hack, used by SQLite only when the values are empty.
		db.insert("alarmes", "hora", valores);
	}

	public void atualizar(Alarme alarme) {
		ContentValues valores = new ContentValues();
		// Rows are matched by _id, so the Alarme must carry the _id read back from the table.
		String[] param = new String[] { alarme.get_id() };
		
		valores.put("hora", alarme.getHora());
		valores.put("volume", alarme.getVolume());
		valores.put("androidId", alarme.getAndroidId());
		valores.put("situacao", alarme.getSituacao());

		SQLiteDatabase db = getWritableDatabase();
		db.update("alarmes", valores, "_id=?", param);
	}

	public ArrayList<Alarme> obterTodos(String campoOrderBy) {
		ArrayList<Alarme> resultado = new ArrayList<Alarme>();

		String[] campos = { "_id", "hora", "volume", "androidId", "situacao" };
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// The order column is inserted as given; AlarmeService passes "hora", and since hours
			// are stored as zero-padded HH:mm text, string order is time order, e.g. "08:30"
			// before "14:00".
			cursor = db.rawQuery("select " + TextUtils.join(", ", campos) + " FROM alarmes ORDER BY " + campoOrderBy, null);

			while (cursor.moveToNext()) {
				Alarme alarme = converteCursorToAlarme(cursor);
				resultado.add(alarme);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultado;
	}

	public Float obterVolumeTotal() {
		String[] campos = { "sum(volume)" };
		Cursor cursor = null;
		Float valor;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// sum(volume) is an aggregate, so the cursor holds a single row, read at column 0.
			cursor = db.rawQuery("select " + TextUtils.join(", ", campos) + " FROM alarmes ", null);

			if (cursor.getCount() == 0)
				return 0f;

			cursor.moveToFirst();

			valor = cursor.getFloat(0);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return valor;
	}

	/**
	 * Counts rows with situacao "A"; unlike the other readers, it closes the database in its
	 * finally block.
	 */
	public int obterQuantidadeAtivos() {
		String[] param = new String[] { "A" };
		String[] campos = { "count(*)" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + TextUtils.join(", ", campos) + " FROM alarmes where situacao = ?", param);
		int valor = 0;
		try {
			if (cursor.getCount() == 0)
				return 0;

			cursor.moveToFirst();

			valor = cursor.getInt(0);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return valor;
	}

	public String obter_id(Cursor cursor) {
		// Columns are found by name, so these getters work for any query that selects the column,
		// whatever its position.
		int posicao = cursor.getColumnIndex("_id");
		return cursor.getString(posicao);
	}
	public String obterHora(Cursor cursor) {
		int posicao = cursor.getColumnIndex("hora");
		return cursor.getString(posicao);
	}

	public String obterVolume(Cursor cursor) {
		int posicao = cursor.getColumnIndex("volume");
		return cursor.getString(posicao);
	}

	public Integer obterAndroidId(Cursor cursor) {
		int posicao = cursor.getColumnIndex("androidId");
		return cursor.getInt(posicao);
	}

	public String obterSituacao(Cursor cursor) {
		int posicao = cursor.getColumnIndex("situacao");
		return cursor.getString(posicao);
	}

	public Alarme obterAlarmePorId(String id) {
		String[] param = new String[] { id };
		String[] campos = { "_id", "hora", "volume", "androidId", "situacao" };
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery("SELECT " + TextUtils.join(", ", campos) + " FROM alarmes WHERE _id = ?", param);

			// The caller must pass an existing id: with no matching row the cursor stays before
			// the first row, and reading it throws.
			cursor.moveToFirst();

			return converteCursorToAlarme(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Alarme obterAlarmeByAndroidId(int id) {
		String[] param = new String[] { String.valueOf(id) };
		String[] campos = { "_id", "hora", "volume", "androidId", "situacao" };
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// If several rows share the androidId, the first returned row is used; with none,
			// reading the cursor throws as above.
			cursor = db.rawQuery("SELECT " + TextUtils.join(", ", campos) + " FROM alarmes WHERE androidId = ?", param);

			cursor.moveToFirst();

			return converteCursorToAlarme(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Alarme converteCursorToAlarme(Cursor cursor) {
		Alarme alarme = new Alarme();
		alarme.set_id(obter_id(cursor));
		alarme.setHora(obterHora(cursor));
		// Volume is read as text and parsed back with Float.valueOf.
		alarme.setVolume(Float.valueOf(obterVolume(cursor)));
		alarme.setAndroidId(obterAndroidId(cursor));
		alarme.setSituacao(obterSituacao(cursor));
		return alarme;
	}

}
