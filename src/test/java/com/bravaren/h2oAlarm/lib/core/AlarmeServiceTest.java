/*
 * Robolectric tests of AlarmeService's time and volume calculations, of the rows it stores through
 * GerenciadorAlarmes, and of the alarms it hands to AlarmManager. Each test gets a fresh service
 * and manager over the application context. Scheduled alarms are counted through the AlarmManager
 * shadow, and the "alarme" preference decides whether anything is scheduled.
 */
package com.bravaren.h2oAlarm.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;
import com.bravaren.h2oAlarm.lib.model.Alarme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmeServiceTest {

    private Context context;
    private GerenciadorAlarmes gerenciador;
    private AlarmeService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        gerenciador = new GerenciadorAlarmes(context);
        service = new AlarmeService(context, gerenciador);
    }

    private String hora(Calendar c) {
        // Formats a Calendar as "HH:mm" so it can be compared with the stored strings.
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private int agendados() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    private void ligarAlarmes(boolean ligado) {
        // "alarme" is the key the service reads as the master switch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alarme", ligado).commit();
    }

    @Test
    public void calcularAlarmesSpacesTimesEvenlyAndKeepsFirstAndLast() {
        // 720 minutes over 7 gaps gives a step of 102 whole minutes: 08:00 + 102 is 09:42 and
        // 08:00 + 612 is 18:12, while the last alarm is pinned to 20:00.
        Calendar[] alarmes = service.calcularAlarmes("08:00", "20:00", 8L);
        assertEquals(8, alarmes.length);
        assertEquals("08:00", hora(alarmes[0]));
        assertEquals("09:42", hora(alarmes[1]));
        assertEquals("18:12", hora(alarmes[6]));
        assertEquals("20:00", hora(alarmes[7]));

        // An end before the start gives an empty array, not a wrapped span across midnight.
        assertEquals(0, service.calcularAlarmes("21:00", "09:00", 4L).length);
    }

    @Test
    public void volumesFollowWeightAlarmsAndUnits() {
        // 70 kg at 28 ml per kg is 1960 ml. The other units convert the same volume, for example
        // 1960 / 3785.41 ml per US gallon is about 0.5178.
        assertEquals(1960f, service.calcularVolumeIdeal(70L, EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML), 0.01f);
        assertEquals(1270.13f, service.calcularVolumeIdeal(100L, EnumUnidadesMedidas.LB, EnumUnidadesMedidas.ML), 0.01f);
        assertEquals(0.5178f, service.calcularVolumeIdeal(70L, EnumUnidadesMedidas.KG, EnumUnidadesMedidas.US_GAL), 0.0001f);
        assertEquals(66.27f, service.calcularVolumeIdeal(70L, EnumUnidadesMedidas.KG, EnumUnidadesMedidas.US_OZ), 0.01f);
        assertEquals(68.98f, service.calcularVolumeIdeal(70L, EnumUnidadesMedidas.KG, EnumUnidadesMedidas.UK_OZ), 0.01f);
        // 1960 ml over 8 alarms is 245 ml each.
        assertEquals(245f, service.calcularVolumeParcial(70L, 8, EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML), 0.01f);
    }

    @Test
    public void gerenciadorWritesUpdatesFindsAndCounts() {
        // Three alarms from 09:00 to 21:00 fall at 09:00, 15:00 and 21:00, with androidIds 1, 2
        // and 3 in time order.
        service.gravarAlarmes(70L, 3L, service.calcularAlarmes("09:00", "21:00", 3L), EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML);
        ArrayList<Alarme> todos = gerenciador.obterTodos("hora");
        assertEquals(3, todos.size());
        assertEquals("15:00", todos.get(1).getHora());
        assertEquals(2, todos.get(1).getAndroidId());
        assertEquals(3, gerenciador.obterQuantidadeAtivos());

        Alarme alarme = gerenciador.obterAlarmeByAndroidId(3);
        assertEquals("21:00", alarme.getHora());
        alarme.setSituacao("I");
        // Saving the row as "I" drops the active count from 3 to 2, and the change can be read
        // back by _id.
        gerenciador.atualizar(alarme);
        assertEquals("I", gerenciador.obterAlarmePorId(alarme.get_id()).getSituacao());
        assertEquals(2, gerenciador.obterQuantidadeAtivos());
    }

    @Test
    public void gerarAlarmesSchedulesActiveRowsOnlyWhileAlarmsAreOn() {
        service.gravarAlarmes(70L, 4L, service.calcularAlarmes("09:00", "21:00", 4L), EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML);
        Alarme inativo = gerenciador.obterAlarmeByAndroidId(2);
        inativo.setSituacao("I");
        // One of four rows is made inactive, so three remain to schedule.
        gerenciador.atualizar(inativo);

        ligarAlarmes(false);
        // With the switch off, nothing is scheduled even though rows are active.
        service.gerarAlarmes();
        assertEquals(0, agendados());

        ligarAlarmes(true);
        service.gerarAlarmes();
        assertEquals(3, agendados());
        long agora = System.currentTimeMillis();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each trigger is the next occurrence of its time, at most one day ahead with a minute
            // of slack for the current minute, and it repeats daily.
            assertTrue(a.getTriggerAtMs() > agora - 60000 && a.getTriggerAtMs() <= agora + AlarmManager.INTERVAL_DAY);
            assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
        }
    }

    @Test
    public void ativarAndDesativarAlarmeStoreAndScheduleOneAlarm() {
        ligarAlarmes(true);
        service.gravarAlarmes(70L, 2L, service.calcularAlarmes("09:00", "21:00", 2L), EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML);

        // Activating schedules only this row. Deactivating marks it "I" and cancels it, and
        // activating again restores "A" and the schedule.
        service.ativarAlarme(2);
        assertEquals(1, agendados());
        service.desativarAlarme(2);
        assertEquals("I", gerenciador.obterAlarmeByAndroidId(2).getSituacao());
        assertEquals(0, agendados());
        service.ativarAlarme(2);
        assertEquals("A", gerenciador.obterAlarmeByAndroidId(2).getSituacao());
        assertEquals(1, agendados());
    }
}
