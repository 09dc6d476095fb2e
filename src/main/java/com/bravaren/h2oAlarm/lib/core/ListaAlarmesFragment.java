/*
 * Shows the stored water alarms as a list with a checkbox per row, plus header texts for whether
 * today is enabled, the notification volume percentage and the ideal total volume. onCreate takes
 * the alarm manager and service from the hosting MainActivity and watches system settings so the
 * volume text follows changes. onActivityCreated and onStart rebuild the list through
 * inicializarLista, which loads alarms ordered by hour, marks the next active one, installs the
 * adapter and gives each alarm the partial volume. When MainActivity's flag asks for it and the
 * preferences validate, onStart first deletes and regenerates all alarms. Toggling a row's
 * checkbox activates or deactivates that alarm through the service, then recomputes volumes and
 * the next-alarm marker.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravaren.h2oAlarm.lib.AnalyticsTrackers;
import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.Constantes;
import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;
import com.bravaren.h2oAlarm.lib.model.Alarme;
import com.bravaren.h2oAlarm.lib.util.MensagemUtil;
import com.bravaren.h2oAlarm.lib.util.MultiSelectListPreference;
import com.bravaren.h2oAlarm.lib.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

public class ListaAlarmesFragment extends ListFragment {

	private SharedPreferences prefs = null;
	private SettingsContentObserver mSettingsContentObserver;
	private AudioManager audioManager;

	private GerenciadorAlarmes gerenciador;
	private ValidacaoCampos validacaoCampos;
	private AlarmeService alarmeService;
	/**
	 * Keyed by the alarm's hour string, so iteration runs in lexical key order, which
	 * montarProximoAlarme relies on; two alarms with the same hour string leave only the last one
	 * put.
	 */
	private TreeMap<String, Alarme> listaDeAlarmes;
	private AdView mAdView;

	public static Fragment newInstance () {
		return new ListaAlarmesFragment();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lista_alarmes, container, false);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((MainActivity) getActivity()).getPropaganda().configurarAds(R.id.adViewTelaPrincipal);

		// The ad view is looked up in the activity's layout, not in this fragment's view;
		// onResume, onPause and onDestroy forward lifecycle calls to it.
		mAdView = getActivity().findViewById(R.id.adViewTelaPrincipal);
		if (Util.isProVersion(getActivity())) {
			mAdView.setVisibility(View.GONE);
		}
		// Runs here rather than in onCreate because the header texts are found through getView,
		// which exists only after onCreateView.
		inicializarLista();
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mSettingsContentObserver = new SettingsContentObserver(new Handler());
		// Registered with descendants on Settings.System so system volume changes call
		// SettingsContentObserver.onChange; onDestroy unregisters it.
		getActivity().getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		validacaoCampos = new ValidacaoCampos(getActivity(), prefs);

		gerenciador = ((MainActivity) getActivity()).getGerenciador();
		alarmeService = ((MainActivity) getActivity()).getAlarmeService();
	}

	@Override
	public void onStart () {
		super.onStart();

		if (validacaoCampos.isCamposPreferenciaisObrigatoriosValidos() && validacaoCampos.isCamposPreferenciasValidos()) {
			// calcularAlarmes clears this flag itself, so regeneration happens once per request
			// from MainActivity.
			if (((MainActivity) getActivity()).isFlagGerarCalculoAlarmes()) {
				calcularAlarmes();
			}


			// Rebuilt after a possible regeneration so the rows show the new alarms.
			inicializarLista();
		}
	}

	@Override
	public void onResume () {
		super.onResume();
		mAdView.resume();

		// Any analytics failure is caught and printed so screen tracking cannot abort onResume.
		try {
			AnalyticsTrackers analytics = AnalyticsTrackers.getInstance();
			Tracker tracker = analytics.get(AnalyticsTrackers.Target.APP);

			tracker.setScreenName("onResume~" + getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause () {
		super.onPause();
		mAdView.pause();
	}

	@Override
	public void onDestroy () {
		if (mSettingsContentObserver != null) {
			getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		}

		mAdView.destroy();
		super.onDestroy();
	}

	@SuppressLint("UseSparseArrays")
	protected void inicializarLista () {
		String pesoVal = prefs.getString("prefPeso", "0");
		// An empty weight becomes 0; any other text that is not a number makes Long.valueOf throw
		// NumberFormatException.
		Long peso = "".equals(pesoVal) ? 0 : Long.valueOf(pesoVal);
		EnumUnidadesMedidas unidadePeso = EnumUnidadesMedidas.getEnumBySigla(prefs.getString("prefUnidadePeso", getString(R.string.pesos_val_padrao)));
		EnumUnidadesMedidas unidadeVolume = EnumUnidadesMedidas.getEnumBySigla(prefs.getString("prefUnidadeVolume", getString(R.string.volumes_val_padrao)));

		int totalAtivos = alarmeService.obterQuantidadeAtivos();

		ArrayList<Alarme> vetAlarmes = gerenciador.obterTodos("hora");

		listaDeAlarmes = new TreeMap<String, Alarme>();

		for (Alarme a : vetAlarmes) {
			// Volumes are zeroed here and only filled once calcularVolumeParcial runs below.
			a.setVolume(0f);
			listaDeAlarmes.put(a.getHora(), a);
		}

		montarProximoAlarme();


		// The adapter copies the map's values into its own list, but the entries are the same
		// Alarme objects, so later setVolume calls show on the next redraw.
		setListAdapter(new CheckboxListAdapter(getActivity().getLayoutInflater(), this.listaDeAlarmes));

		calcularVolumeParcial(peso, totalAtivos, unidadePeso, unidadeVolume);

		montarTextViewDiaSemana();
		montarTextViewVolume();

	}

	/**
	 * Clears the marker on every alarm, then flags the first active one (situacao "A") whose hour
	 * is not earlier than now, compared as strings against the zero-padded current time. Example:
	 * at 11:30 with 09:00 active, 12:00 inactive and 15:00 active, 15:00 is marked; when all
	 * active alarms lie before now, none is.
	 */
	private void montarProximoAlarme () {
		boolean proximo = false;

		for (String chave : this.listaDeAlarmes.keySet()) {
			Alarme alarme = this.listaDeAlarmes.get(chave);
			alarme.setProximoAlarme(false);

			if (!proximo && (alarme.getSituacao().equalsIgnoreCase("A") && (alarme.getHora().compareTo(getHoraAtualFormatada()) >= 0))) {
				alarme.setProximoAlarme(true);
				proximo = true;
			}

			// Putting a value back under an existing key is not a structural change, so the keySet
			// iteration does not throw ConcurrentModificationException.
			listaDeAlarmes.put(chave, alarme);
		}
	}

	@SuppressLint("DefaultLocale")
	private void montarTextViewVolume () {
		// The settings observer can fire while the fragment has no view, so nothing is drawn then.
		if (this.getView() != null) {
			CharSequence mensagem = "";
			TextView tv = this.getView().findViewById(R.id.main_volume);

			if (prefs.getBoolean("alarme", true)) {
				int percentual = 0;

				if (prefs.getBoolean("alarme_sonoro", true)) {
					if (prefs.getBoolean("prefAlarmeSubstituirVolume", false)) {
						// The float cast keeps the division from truncating to zero. Example:
						// prefVolume 5 with a stream maximum of 7 gives 5 / 7 × 100 = 71.4, shown
						// as 71%.
						percentual = (int) ((float) prefs.getInt("prefVolume", Constantes.PREFS_ALARM_VOLUME_DEFAULT) / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 100);
					} else {
						percentual = (int) ((float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 100);
					}
				}


				// Zero results either from the sound alarm being off or from a zero volume; both
				// show the no-audio text in bold.
				if (percentual == 0) {
					mensagem = getText(R.string.sem_audio);
					tv.setTextSize(12f);
					tv.setTypeface(null, Typeface.BOLD);
				} else {
					mensagem = getText(R.string.audio) + " " + percentual + "%";
					tv.setTextSize(12f);
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}

			// When alarms are disabled the message stays an empty string, which blanks the text.
			tv.setText(mensagem);
		}
	}

	private void montarTextViewDiaSemana () {
		CharSequence mensagem;
		TextView textViewTitle = this.getView().findViewById(R.id.main_dia_semana);

		if (!prefs.getBoolean("alarme", false)) {
			mensagem = getText(R.string.alarmes) + " " + getText(R.string.desabilitados);
			textViewTitle.setTextColor(getResources().getColor(R.color.colorAccent));
			textViewTitle.setTextSize(18f);
			textViewTitle.setTypeface(null, Typeface.BOLD);
		} else {
			// Days are stored as a serialized list of number strings; the default holds "0"
			// through "7".
			List<String> chk_dias_semana =
			MultiSelectListPreference.deserialize(prefs.getString("chk_dias_semana", "0~1~2~3~4~5~6~7"));

			Calendar cal = Calendar.getInstance();
			// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so on a Monday the list must contain
			// "2" for the day to read as enabled.
			int hoje = cal.get(Calendar.DAY_OF_WEEK);

			CharSequence hojeMsg = Util.capitalizeString(Util.formatarSemanaLong(getActivity(), cal.getTimeInMillis()));

			if (chk_dias_semana.contains(String.valueOf(hoje))) {
				mensagem = hojeMsg.toString() + " " + getText(R.string.habilitado);

				textViewTitle.setTextSize(12f);
				textViewTitle.setTypeface(null, Typeface.NORMAL);
			} else {
				mensagem = hojeMsg.toString() + " " + getText(R.string.desabilitado);

				textViewTitle.setTextSize(12f);
				textViewTitle.setTypeface(null, Typeface.BOLD);
			}

		}
		textViewTitle.setText(mensagem);
	}

	/**
	 * Rereads weight, units and the active count from preferences and the service; used after a
	 * checkbox toggle, when the active count has changed.
	 */
	private void calcularVolumeParcial () {
		String pesoVal = prefs.getString("prefPeso", "0");
		Long peso = "".equals(pesoVal) ? 0 : Long.valueOf(pesoVal);
		String unidadePesoTxt = prefs.getString("prefUnidadePeso", getString(R.string.pesos_val_padrao));
		calcularVolumeParcial(peso, alarmeService.obterQuantidadeAtivos(), EnumUnidadesMedidas.getEnumBySigla(unidadePesoTxt),
				EnumUnidadesMedidas.getEnumBySigla(prefs.getString("prefUnidadeVolume", getString(R.string.volumes_val_padrao))));
	}

	/**
	 * Asks the service for the ideal total volume, shows it with the unit abbreviation, then asks
	 * for the share per alarm given the active count and sets that share on every alarm in the
	 * map, inactive ones included.
	 */
	private void calcularVolumeParcial (Long peso, int ativos, EnumUnidadesMedidas unidadePeso, EnumUnidadesMedidas unidadeVolume) {
		TextView textViewTitle = this.getView().findViewById(R.id.volumeTotal);
		String unidadeVolumeTxt = prefs.getString("prefUnidadeVolume", getString(R.string.volumes_val_padrao));

		Float vol = alarmeService.calcularVolumeIdeal(peso, unidadePeso, unidadeVolume);

		// Util.getFormatacao picks the format pattern for the number, which String.format then
		// applies.
		textViewTitle.setText(" " + String.format(Util.getFormatacao(vol), vol) + " " + EnumUnidadesMedidas.getEnumBySigla(unidadeVolumeTxt).getSigla());

		Float volParcial = alarmeService.calcularVolumeParcial(peso, ativos, vol, unidadePeso, unidadeVolume);

		for (String chave : this.listaDeAlarmes.keySet()) {
			Alarme alarme = this.listaDeAlarmes.get(chave);
			alarme.setVolume(volParcial);
			listaDeAlarmes.put(chave, alarme);
		}
	}

	private void calcularAlarmes () {
		((MainActivity) getActivity()).setFlagGerarCalculoAlarmes(false);

		if (validacaoCampos.isCamposPreferenciasValidos()) {

			String pesoVal = prefs.getString("prefPeso", "0");
			Long peso = "".equals(pesoVal) ? 0 : Long.valueOf(pesoVal);

			// Unlike the weight, an empty quantity is not mapped to 0, so Long.valueOf throws
			// NumberFormatException on it.
			Long qtde = Long.valueOf(prefs.getString("prefQuantidade", "0"));
			String inicio = prefs.getString("prefHoraInicial", "09:00");
			String fim = prefs.getString("prefHoraFinal", "21:00");
			String unidadePesoTxt = prefs.getString("prefUnidadePeso", getString(R.string.pesos_val_padrao));
			String unidadeVolumeTxt = prefs.getString("prefUnidadeVolume", getString(R.string.volumes_val_padrao));

			// Stored alarms are deleted and scheduled ones cancelled first so no old alarm
			// survives next to the new set.
			gerenciador.deletarTudo();
			alarmeService.cancelarAlarmes();

			// Times are computed first, then stored with their volumes, then scheduled from the
			// service.
			Calendar[] alarmes = alarmeService.calcularAlarmes(inicio, fim, qtde);
			alarmeService.gravarAlarmes(peso, qtde, alarmes, EnumUnidadesMedidas.getEnumBySigla(unidadePesoTxt), EnumUnidadesMedidas.getEnumBySigla(unidadeVolumeTxt));
			alarmeService.gerarAlarmes();

			// The confirmation appears only when at least one alarm time was computed.
			if (alarmes.length != 0) {
				MensagemUtil.mensagem(getActivity(), R.string.msg_alarmes_gerados);
			}
		}
	}

	private String getHoraAtualFormatada () {
		Calendar cal = Calendar.getInstance();
		int hora = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);

		// Zero-pads both fields, e.g. 9:05 becomes "09:05", matching the hour keys for string
		// comparison.
		return String.format("%02d", hora) + ":" + String.format("%02d", min);
	}

	class CheckboxListAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflator;
		private ArrayList<Alarme> lista;
		/**
		 * Read once when the adapter is built; inicializarLista builds a new adapter each time,
		 * which picks up a changed unit.
		 */
		private String unidadeVolume = prefs.getString("prefUnidadeVolume", "");

		public CheckboxListAdapter(LayoutInflater inflator, TreeMap<String, Alarme> listaDeAlarmes) {
			this.inflator = inflator;
			this.lista = new ArrayList<Alarme>(listaDeAlarmes.values());

			registerDataSetObserver(new DataSetObserver() {
			});

		}

		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Object getItem(int position) {
			return lista.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id; no stable alarm id is exposed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder = null;

			// Only newly inflated rows get the ViewHolder and the click listener; recycled rows
			// reuse both through the view tag.
			if (view == null) {
				view = this.inflator.inflate(R.layout.linha, null);

				viewHolder = new ViewHolder();

				viewHolder.linhaDetalhe = view.findViewById(R.id.linha_detalhe);
				viewHolder.icone = view.findViewById(R.id.icone);
				viewHolder.hora = view.findViewById(R.id.hora);
				viewHolder.volume = view.findViewById(R.id.volume);
				viewHolder.checkBox = view.findViewById(R.id.chkAtivo);

				view.findViewById(R.id.chkAtivo).setOnClickListener(this);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			Alarme temp = (Alarme) getItem(position);

			viewHolder.checkBox.setChecked(temp.getSituacao().equals("A"));

			// The checkbox carries its row's Alarme so onClick knows which alarm to toggle; it is
			// reset on every bind because recycled rows change alarms.
			viewHolder.checkBox.setTag(temp);
			viewHolder.hora.setText(temp.getHora());

			String volTextView = "";
			// Only active alarms show a volume; inactive rows get an empty volume text.
			if (temp.getSituacao().equals("A")) {
				volTextView = String.format(Util.getFormatacao(temp.getVolume()), temp.getVolume()) + " " + EnumUnidadesMedidas.getEnumBySigla(unidadeVolume).getSigla();
				viewHolder.hora.setTypeface(null, Typeface.BOLD);
				viewHolder.icone.setImageResource(R.drawable.ic_gota_ativa);
			} else {
				viewHolder.hora.setTypeface(null, Typeface.NORMAL);
				viewHolder.icone.setImageResource(R.drawable.ic_gota_inativa);
			}

			viewHolder.volume.setText(volTextView);

			if (temp.isProximoAlarme()) {
				viewHolder.linhaDetalhe.setBackgroundResource(R.drawable.background_next_alarm);
			} else {
				viewHolder.linhaDetalhe.setBackgroundResource(android.R.color.transparent);
			}

			return view;
		}

		@Override
		public void onClick (View v) {
			// The checkbox has already toggled when the click arrives, so isChecked is the new
			// state.
			CheckBox cb = (CheckBox) v;
			Alarme alarme = (Alarme) cb.getTag();
			alarme.setSituacao(cb.isChecked() ? "A" : "I");
			cb.setTag(alarme);


			if (cb.isChecked()) {
				alarmeService.ativarAlarme(alarme.getAndroidId());
				// The active count just changed, so the per-alarm share is recalculated before the
				// list is redrawn.
				calcularVolumeParcial();
				notifyDataSetChanged();
				MensagemUtil.mensagemRapida(getActivity(), R.string.msg_alarme_ativado);
			} else {
				alarmeService.desativarAlarme(alarme.getAndroidId());
				calcularVolumeParcial();
				notifyDataSetChanged();
				MensagemUtil.mensagemRapida(getActivity(), R.string.msg_alarme_desativado);
			}

			// The toggled alarm may become or stop being the next one, so the marker is
			// recalculated over the whole map.
			montarProximoAlarme();
		}
	}

	/**
	 * Its Handler is created in onCreate, so onChange is delivered on that thread's looper, where
	 * the TextView may be updated.
	 */
	class SettingsContentObserver extends ContentObserver {
		public SettingsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			montarTextViewVolume();
		}
	}

	/**
	 * Caches a row's child views so binding a recycled row needs no findViewById calls.
	 */
	private static class ViewHolder {
		TextView hora;
		LinearLayout linhaDetalhe;
		TextView volume;
		ImageView icone;
		CheckBox checkBox;
	}

}
