/*
 * Checks that a boot-completed broadcast schedules again only the active alarms, and only while
 * the "alarme" switch is on. setUp stores four alarms computed by AlarmeService plus one inactive
 * alarm. reiniciar writes the switch, sends the broadcast, lets the main looper deliver it, and
 * returns what the shadow AlarmManager holds.
 */
package com.bravaren.h2oAlarm.lib.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;
import com.bravaren.h2oAlarm.lib.model.Alarme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

/** After a reboot (BootReceiver) the active alarms are scheduled again. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() {
        // Active alarms 1..4 at 09:00, 10:00, 11:00, 12:00; alarm 5 (13:00) inactive.
        GerenciadorAlarmes gerenciador = new GerenciadorAlarmes(app);
        AlarmeService service = new AlarmeService(app, gerenciador);
        // Four alarms from 09:00 to 12:00 for a 70 kg weight; the test below expects them to get
        // ids 1 to 4 and hours 9 to 12.
        service.gravarAlarmes(70L, 4L, service.calcularAlarmes("09:00", "12:00", 4L),
                EnumUnidadesMedidas.KG, EnumUnidadesMedidas.ML);
        Alarme inativo = new Alarme();
        inativo.setHora("13:00");
        inativo.setVolume(0f);
        // Id 5 keeps it apart from the four computed alarms, so any appearance of 5 in the
        // scheduled set would show that inactive alarms are scheduled.
        inativo.setAndroidId(5);
        inativo.setSituacao("I");
        gerenciador.inserir(inativo);
    }

    private List<ScheduledAlarm> reiniciar(boolean alarme) {
        // commit writes synchronously, so the receiver reads the new value when it handles the
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarme", alarme).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery on the main looper; idle runs the receiver before the
        // schedule is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    @Test
    public void reagendaSoOsAtivos() {
        TreeSet<Integer> ids = new TreeSet<>();
        for (ScheduledAlarm a : reiniciar(true)) {
            // The test relies on each PendingIntent's request code being the alarm's id.
            int id = shadowOf(a.operation).getRequestCode();
            ids.add(id);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.triggerAtTime);
            // For example id 3 must fire at 11:00, since the alarms start at 09:00 one hour apart.
            assertEquals(8 + id, c.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, c.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
            assertEquals(AlarmeReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        }
        assertEquals("[1, 2, 3, 4]", ids.toString());
    }

    @Test
    public void comAlarmeDesligadoNaoAgenda() {
        assertTrue(reiniciar(false).isEmpty());
    }
}
