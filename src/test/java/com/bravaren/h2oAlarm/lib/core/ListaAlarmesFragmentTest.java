/*
 * Tests the alarm list on MainActivity: generating alarms, the row volumes and labels, and
 * switching one alarm or all of them on or off. setUp stores a weight of 70 and a count of 8, then
 * starts the activity. The first assertion expects an empty list at that point, so alarms appear
 * only after a change that the activity sees on return. mudarNasPreferencias imitates a visit to
 * the settings screen: stop, write the preference, restart, then run posted work. The other
 * helpers read the adapter, a label, one row's volume text, and how many alarms the shadow
 * AlarmManager holds.
 */
package com.bravaren.h2oAlarm.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.model.Alarme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The alarm list: generating the schedule, its rows and labels, one alarm and all alarms on or off. */
@RunWith(RobolectricTestRunner.class)
public class ListaAlarmesFragmentTest {

    private Context app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("prefPeso", "70").putString("prefQuantidade", "8").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The user leaves for the settings, changes them, and comes back. */
    private void mudarNasPreferencias(String chave, String valor) {
        main.pause().stop();
        // The value is written while the activity is stopped, so it is seen on restart, as it
        // would be after a real visit to the settings screen.
        prefs.edit().putString(chave, valor).commit();
        main.restart().resume();
        // This runs work posted during resume, such as the toast, before the test asserts on it.
        ShadowLooper.idleMainLooper();
    }

    private ListAdapter lista() {
        return ((ListView) main.get().findViewById(android.R.id.list)).getAdapter();
    }

    private String texto(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private String volume(int linha) {
        ListView lista = main.get().findViewById(android.R.id.list);
        // A fresh row is built with a null convertView, so the text reflects the adapter's current
        // data.
        return ((TextView) lista.getAdapter().getView(linha, null, lista).findViewById(R.id.volume)).getText().toString();
    }

    private int agendados() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void changedCountOrTimeGeneratesStoresAndSchedulesTheAlarms() {
        assertEquals(0, lista().getCount());
        mudarNasPreferencias("prefQuantidade", "4");
        assertEquals(app.getString(R.string.msg_alarmes_gerados), ShadowToast.getTextOfLatestToast());
        assertEquals(4, lista().getCount());
        assertEquals("13:00", ((Alarme) lista().getItem(1)).getHora());
        assertEquals(4, agendados());

        // Changing the start time must regenerate the alarms, moving the second one from 13:00 to
        // 17:00. The active count must stay 4 rather than 8, so the old alarms are replaced and
        // not added to.
        mudarNasPreferencias("prefHoraInicial", "15:00");
        assertEquals("17:00", ((Alarme) lista().getItem(1)).getHora());
        assertEquals(4, new GerenciadorAlarmes(app).obterQuantidadeAtivos());
        assertEquals(4, agendados());
    }

    @Test
    public void listShowsVolumesInChosenUnitNextAlarmTotalWeekdayAndAudio() {
        prefs.edit().putString("prefUnidadeVolume", "gal[US]").putString("prefHoraInicial", "00:00")
                .putString("prefHoraFinal", "23:59").commit();
        mudarNasPreferencias("prefQuantidade", "2");
        // With two alarms across the whole day, each row shows 0.26 and the total shows 0.52.
        // String.format uses the default locale, so the decimal separator matches the app's
        // output, and the total label starts with a space.
        assertEquals(" " + String.format("%.2f", 0.52f) + " gal[US]", texto(R.id.volumeTotal));
        assertEquals(String.format("%.2f", 0.26f) + " gal[US]", volume(0));
        Calendar agora = Calendar.getInstance();
        boolean meiaNoite = agora.get(Calendar.HOUR_OF_DAY) == 0 && agora.get(Calendar.MINUTE) == 0;
        // With a window of 00:00 to 23:59 the first alarm is at midnight, so it is the next alarm
        // only during the minute 00:00; otherwise the second one is.
        assertEquals(meiaNoite, ((Alarme) lista().getItem(0)).isProximoAlarme());
        assertEquals(!meiaNoite, ((Alarme) lista().getItem(1)).isProximoAlarme());
        assertTrue(texto(R.id.main_dia_semana).endsWith(" " + app.getString(R.string.habilitado)));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // This notifies anything observing system settings, and the test expects the audio label
        // to be refreshed from the new volume.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        // The cast truncates; for a maximum of 7, 5/7*100 is 71.4 and gives 71.
        int percentual = (int) (5f / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 100);
        assertEquals(app.getString(R.string.audio) + " " + percentual + "%", texto(R.id.main_volume));

        // DAY_OF_WEEK runs from 1 to 7, so %7+1 gives tomorrow, for example 7 gives 1. Only
        // tomorrow is then selected, so today must show as disabled.
        String outroDia = String.valueOf(agora.get(Calendar.DAY_OF_WEEK) % 7 + 1);
        mudarNasPreferencias("chk_dias_semana", outroDia);
        assertTrue(texto(R.id.main_dia_semana).endsWith(" " + app.getString(R.string.desabilitado)));
    }

    @Test
    public void rowCheckBoxSwitchesOneAlarmAndRecomputesVolumes() {
        mudarNasPreferencias("prefQuantidade", "2");
        // Two alarms at a weight of 70 show 980 ml each, 1960 ml in all.
        assertEquals("980 ml", volume(0));
        ListView lista = main.get().findViewById(android.R.id.list);
        View linha = lista.getAdapter().getView(1, null, lista);
        CheckBox ativo = linha.findViewById(R.id.chkAtivo);

        // Turning off alarm 2 marks it "I" and leaves one alarm scheduled. Row 0 then carries the
        // whole 1960 ml, and row 1 shows empty text.
        ativo.performClick();
        assertEquals("I", new GerenciadorAlarmes(app).obterAlarmeByAndroidId(2).getSituacao());
        assertEquals(1, agendados());
        assertEquals("1960 ml", volume(0));
        assertEquals("", volume(1));
        assertEquals(app.getString(R.string.msg_alarme_desativado), ShadowToast.getTextOfLatestToast());

        ativo.performClick();
        assertEquals("A", new GerenciadorAlarmes(app).obterAlarmeByAndroidId(2).getSituacao());
        assertEquals(2, agendados());
        assertEquals("980 ml", volume(1));
        assertEquals(app.getString(R.string.msg_alarme_ativado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmsSettingSwitchesThemAll() {
        mudarNasPreferencias("prefQuantidade", "3");
        // The activity stays resumed here, yet the schedule and toast must change at once, so the
        // app reacts to the commit itself, not to a restart.
        prefs.edit().putBoolean("alarme", false).commit();
        assertEquals(0, agendados());
        assertEquals(app.getString(R.string.msg_alarmes_desativados), ShadowToast.getTextOfLatestToast());
        // The label is only rebuilt on return, so a stop and restart is needed before reading it.
        main.pause().stop().restart().resume();
        assertEquals(app.getString(R.string.alarmes) + " " + app.getString(R.string.desabilitados), texto(R.id.main_dia_semana));

        prefs.edit().putBoolean("alarme", true).commit();
        assertEquals(3, agendados());
        assertEquals(app.getString(R.string.msg_alarmes_ativados), ShadowToast.getTextOfLatestToast());
        assertFalse(main.get().isFinishing());
    }
}
