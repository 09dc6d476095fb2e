/*
 * Robolectric tests that call AlarmeReceiver.onReceive directly and check its effects: a
 * notification carrying the per-alarm volume, vibration, the start of AlarmeActivity, and a sound
 * through MediaPlayer. setUp stores eight alarms and turns every effect on. Each test then changes
 * preferences to switch effects or the whole alarm off, or to break the weight, before firing. The
 * shadows of the notification manager, vibrator and application record what happened, and the
 * tests read it back from them.
 */
package com.bravaren.h2oAlarm.lib.core;

import static com.bravaren.h2oAlarm.lib.constantes.Constantes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** An alarm fires (AlarmeReceiver). */
@RunWith(RobolectricTestRunner.class)
public class AlarmeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * volatile because the create listener can set it on the sound thread while the test thread
     * polls it.
     */
    private volatile ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // 8 active alarms, 70 kg, ml: 1960 ml a day, 245 ml an alarm.
        AlarmeService service = new AlarmeService(app, new GerenciadorAlarmes(app));
        // Eight alarms spread from 09:00 to 21:00, all stored as active.
        service.gravarAlarmes(70L, 8L, service.calcularAlarmes("09:00", "21:00", 8L),
                EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML);
        prefs.edit().putString(PREFS_PESO, "70").putBoolean(PREFS_ALARM, true)
                .putBoolean(PREFS_ALARM_NOTIFICACAO, true).putBoolean(PREFS_ALARM_SONORO, true)
                .putBoolean(PREFS_ALARM_TELA, true).putBoolean(PREFS_ALARM_VIBRATORIO, true).commit();
        // Every sound lasts 1 s; SoundTask runs on the thread that executes it.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of the latest player, so tests can read its state and finish its
        // playback.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void disparar() {
        // A new receiver is built for each firing, and the intent carries no extras.
        new AlarmeReceiver().onReceive(app, new Intent(app, AlarmeReceiver.class));
    }

    @Test
    public void alarmeNotificaVibraAbreATelaETocaOSom() throws Exception {
        disparar();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // 70 kg in ml over 8 alarms is 245 ml per alarm, shown in parentheses in the text.
        assertTrue(shadowOf(n).getContentText().toString().contains("(245 ml)"));
        String incentivo = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
        // The sub text is an encouragement taken from the subtext array, and the screen later
        // receives the same text.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.subtext)).contains(incentivo));
        assertTrue(shadowOf(vibrator).isVibrating());
        Intent tela = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmeActivity.class.getName(), tela.getComponent().getClassName());
        assertEquals(app.getString(R.string.notification_message_beba) + " 245 ml", tela.getStringExtra("volume_parcial"));
        assertEquals(incentivo, tela.getStringExtra("mensagem_incentivo"));
        // With the screen setting on, the sound starts on a thread once the screen is on (it is).
        for (int i = 0; i < 250 && (player == null || player.getState() != State.STARTED); i++) {
            Thread.sleep(20);
        }
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void nadaForaDosDiasEscolhidosOuComAlarmeDesligado() {
        // Today and tomorrow (in case midnight passes) are left out, then they alone are chosen.
        int hoje = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), amanha = hoje % 7 + 1;
        // "0" matches no Calendar day, so the list names only days other than today and tomorrow.
        StringBuilder outros = new StringBuilder("0");
        for (int d = 1; d <= 7; d++) {
            if (d != hoje && d != amanha) outros.append('~').append(d);
        }
        prefs.edit().putBoolean(PREFS_ALARM_SONORO, false).putString(PREFS_DIAS_SEMANA, outros.toString()).commit();
        disparar();
        assertNadaAconteceu();
        // Now the days match but the master switch is off, which must also stop every effect.
        prefs.edit().putString(PREFS_DIAS_SEMANA, hoje + "~" + amanha).putBoolean(PREFS_ALARM, false).commit();
        disparar();
        assertNadaAconteceu();
        prefs.edit().putBoolean(PREFS_ALARM, true).commit();
        disparar();
        // With both the day and the switch set, the same firing posts one notification, showing
        // the earlier silence came from the settings.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    private void assertNadaAconteceu() {
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cadaEfeitoSoComSuaPreferencia() {
        String[] chaves = {PREFS_ALARM_NOTIFICACAO, PREFS_ALARM_TELA, PREFS_ALARM_VIBRATORIO};
        for (String ligada : chaves) {
            SharedPreferences.Editor ed = prefs.edit().putBoolean(PREFS_ALARM_SONORO, false);
            // Exactly one of the three keys is true in each pass.
            for (String chave : chaves) ed.putBoolean(chave, chave.equals(ligada));
            ed.commit();
            disparar();
            // The key is the assertion message, so a failure names which setting was on.
            assertEquals(ligada, ligada.equals(PREFS_ALARM_NOTIFICACAO), !shadowOf(nm).getAllNotifications().isEmpty());
            assertEquals(ligada, ligada.equals(PREFS_ALARM_TELA), shadowOf(app).getNextStartedActivity() != null);
            assertEquals(ligada, ligada.equals(PREFS_ALARM_VIBRATORIO), shadowOf(vibrator).isVibrating());
            // Clearing the notifications keeps the next pass from seeing this one;
            // getNextStartedActivity has already consumed the started intent.
            nm.cancelAll();
        }
    }

    @Test
    public void pesoInvalidoMostraErro() {
        // "abc" is not a usable weight, so the receiver shows msg_erro and posts nothing.
        prefs.edit().putString(PREFS_PESO, "abc").commit();
        disparar();
        assertEquals(app.getString(R.string.msg_erro), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void volumeDoAppSoComAcessoAPoliticaERestauradoAoFimDoSom() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // 6 is the user's volume, which must be left alone or brought back.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
        // With the screen effect off, the sound is already started when onReceive returns, so no
        // polling is needed.
        prefs.edit().putBoolean(PREFS_ALARM_TELA, false).putBoolean(PREFS_ALARM_SUBSTITUIR_VOLUME, true)
                .putInt(PREFS_ALARM_VOLUME, 2).commit();
        // Without notification-policy access the user's volume stays.
        disparar();
        assertEquals(State.STARTED, player.getState());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // Ends the first sound before the next firing.
        player.invokeCompletionListener();
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        disparar();
        assertEquals(State.STARTED, player.getState());
        // With policy access granted, the stream is set to the stored volume of 2 while the sound
        // plays.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        player.invokeCompletionListener();
        assertEquals(State.END, player.getState());
        // After completion the player is released (END) and the earlier volume of 6 is back.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
