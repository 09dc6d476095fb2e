/*
 * Robolectric tests of the start-up path. They cover the defaults the Application stores,
 * SplashActivity's permission request leading to MainActivity, and MainActivity sending a first
 * run to EdicaoPreferencias and finishing when the required fields stay invalid. They also cover
 * the settings screen's summaries and dialogs, and alarm regeneration after an update. The tests
 * share the default SharedPreferences and drive the screens through activity controllers and the
 * shadows of dialogs, the looper and the package manager.
 */
package com.bravaren.h2oAlarm.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.EnumEfeitosSonoros;
import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** The start, the first run, the settings screen and the update check. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String iniciada(android.app.Activity activity) {
        // Reads and consumes the next started intent, so a second call returns the start after it.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void applicationSetsVolumeAndVersionAndSplashOpensMainAfterPermissions() {
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        // The Application's onCreate has already run when the test begins, storing the maximum
        // notification volume and version 1.
        assertEquals(max, prefs.getInt("prefVolume", -1));
        assertEquals(1, prefs.getInt("versao", -1));
        // A stored volume above the maximum is clamped on the next onCreate, while a valid one
        // such as 2 is kept.
        prefs.edit().putInt("prefVolume", max + 3).commit();
        app.onCreate();
        assertEquals(max, prefs.getInt("prefVolume", -1));
        prefs.edit().putInt("prefVolume", 2).commit();
        app.onCreate();
        assertEquals(2, prefs.getInt("prefVolume", -1));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(splash).getLastRequestedPermission();
        assertTrue(Arrays.asList(pedido.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Only the system's permission screen opens until the answer comes.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every permission is
        // answered as granted.
        splash.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[pedido.requestedPermissions.length]);
        assertEquals(MainActivity.class.getName(), iniciada(splash));
        assertTrue(splash.isFinishing());

        shadowOf(app).grantPermissions(pedido.requestedPermissions);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the permissions already granted, no request is made and the splash goes straight to
        // MainActivity.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), iniciada(splash));
    }

    @Test
    public void firstRunOpensSettingsListingMissingFieldsAndClosesWhenStillInvalid() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no weight or quantity saved, MainActivity opens the settings.
        Intent paraPreferencias = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EdicaoPreferencias.class.getName(), paraPreferencias.getComponent().getClassName());
        // main is brought to stopped so it can be restarted later, as when the user comes back
        // from the settings.
        main.pause().stop();

        EdicaoPreferencias edicao = Robolectric.buildActivity(EdicaoPreferencias.class, paraPreferencias).setup().get();
        String mensagem = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is the first-run text followed by one line per invalid required field.
        assertTrue(mensagem.startsWith(app.getString(R.string.alert_dialog_primeira_vez_msg)));
        assertTrue(mensagem.contains(app.getString(R.string.pref_peso)));
        assertTrue(mensagem.contains(app.getString(R.string.quantidade_alarmes)));

        ((EditTextPreference) edicao.findPreference("prefPeso")).setText("0");
        ((ListPreference) edicao.findPreference("prefQuantidade")).setValue("8");
        // Weight "0" is not a whole number above zero, so on coming back MainActivity finishes.
        main.restart();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void requiredSettingsValidWhenWeightIsAWholeNumberAboveZero() {
        // "abc" fails the weight check while quantity "8" passes, so only the weight is listed.
        prefs.edit().putString("prefPeso", "abc").putString("prefQuantidade", "8").commit();
        Robolectric.buildActivity(EdicaoPreferencias.class).setup();
        String mensagem = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(mensagem.contains(app.getString(R.string.pref_peso)));
        assertFalse(mensagem.contains(app.getString(R.string.quantidade_alarmes)));

        prefs.edit().putString("prefPeso", "70").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With valid settings no settings screen is started, and a restart does not finish the
        // activity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop().restart();
        assertFalse(main.get().isFinishing());
    }

    /**
     * Depth-first search for the first view of the given type, returning null when there is none.
     */
    private <T extends View> T achar(View raiz, Class<T> tipo) {
        if (tipo.isInstance(raiz)) {
            return tipo.cast(raiz);
        }
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                T achado = achar(((ViewGroup) raiz).getChildAt(i), tipo);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    private AlertDialog clicar(EdicaoPreferencias edicao, String chave) {
        int posicao = 0;
        // Finds the preference's index by key among the screen's direct children, so the key must
        // be one of them.
        while (!chave.equals(edicao.getPreferenceScreen().getPreference(posicao).getKey())) {
            posicao++;
        }
        // Clicking the row opens the preference's dialog, and idling the main looper lets it show
        // before it is fetched.
        edicao.getListView().performItemClick(null, posicao, posicao);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsSummariesShowValuesAndDialogsStoreTimeAndDays() {
        prefs.edit().putString("prefPeso", "70").putString("prefQuantidade", "8").commit();
        EdicaoPreferencias edicao = Robolectric.buildActivity(EdicaoPreferencias.class).setup().get();
        // The weight summary ends with the value and the weight unit in brackets.
        assertTrue(edicao.findPreference("prefPeso").getSummary().toString().endsWith(": 70 [quilogramas]"));
        assertTrue(edicao.findPreference("prefQuantidade").getSummary().toString().endsWith(": 8"));
        ((ListPreference) edicao.findPreference("prefUnidadePeso")).setValue("lb");
        // Changing the unit to lb updates its own summary and also the weight's.
        assertEquals("Valor: libras", edicao.findPreference("prefUnidadePeso").getSummary().toString());
        assertTrue(edicao.findPreference("prefPeso").getSummary().toString().endsWith(": 70 [libras]"));

        AlertDialog dialogo = clicar(edicao, "prefHoraInicial");
        TimePicker picker = achar(dialogo.getWindow().getDecorView(), TimePicker.class);
        // The start-time picker opens at 9, the stored default hour.
        assertEquals(9, (int) picker.getCurrentHour());
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        // OK stores the padded "07:05" and refreshes the summary.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("07:05", prefs.getString("prefHoraInicial", null));
        assertTrue(edicao.findPreference("prefHoraInicial").getSummary().toString().endsWith(": 07:05"));

        dialogo = clicar(edicao, "chk_dias_semana");
        // Clicking rows 0 and 6 toggles them; the stored result 2~3~4~5~6 shows that both started
        // checked.
        dialogo.getListView().performItemClick(null, 0, 0);
        dialogo.getListView().performItemClick(null, 6, 6);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2~3~4~5~6", prefs.getString("chk_dias_semana", null));
    }

    @Test
    public void choosingARingtonePlaysIt() {
        prefs.edit().putString("prefPeso", "70").putString("prefQuantidade", "8").commit();
        EdicaoPreferencias edicao = Robolectric.buildActivity(EdicaoPreferencias.class).setup().get();
        // Media info registered for this uri gives the player a 300 ms length, so it can prepare
        // and start.
        Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + EnumEfeitosSonoros.VIDRO2.getId());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(300, 0));
        final MediaPlayer[] tocado = new MediaPlayer[1];
        // Captures the player that the preference creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tocado[0] = player);

        ((ListPreference) edicao.findPreference("prefRingtone")).setValue("VIDRO2");
        // Setting the value updates the summary with the sound's name and plays that sound at
        // once.
        assertEquals("Valor: Vidro 2", edicao.findPreference("prefRingtone").getSummary().toString());
        ShadowMediaPlayer sombra = Shadow.extract(tocado[0]);
        assertEquals(ShadowMediaPlayer.State.STARTED, sombra.getState());
    }

    @Test
    public void updatedAppRegeneratesAlarmsOnStart() {
        prefs.edit().putString("prefPeso", "70").putString("prefQuantidade", "3").commit();
        AlarmeService service = new AlarmeService(app, new GerenciadorAlarmes(app));
        // Three rows are stored but not yet scheduled.
        service.gravarAlarmes(70L, 3L, service.calcularAlarmes("09:00", "21:00", 3L), EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Without an update, starting MainActivity schedules nothing.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());

        PackageInfo pacote = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Moving lastUpdateTime past firstInstallTime makes the app look updated, so the next
        // start schedules all three rows.
        pacote.lastUpdateTime = pacote.firstInstallTime + 60000;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
