/*
 * Robolectric tests that open the alarm screen with the extras it reads and check what it shows
 * and how it keeps the screen awake. The first test checks both texts, that the image is one of
 * ten water drawables, that an ad load was requested and that a wake lock is held. The second
 * checks that a pause and resume releases the earlier wake lock and holds a new one.
 */
package com.bravaren.h2oAlarm.lib.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravaren.h2oAlarm.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/** The alarm screen (AlarmeActivity). */
@RunWith(RobolectricTestRunner.class)
public class AlarmeActivityTest {

    @Test
    public void mostraMensagensImagemEBannerEAcordaATela() {
        // The extras AlarmeReceiver puts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmeActivity.class)
                .putExtra("volume_parcial", "Beba 245 ml").putExtra("mensagem_incentivo", "Continue assim!");
        // setup() runs create, start and resume, so the wake lock taken on resume is already in
        // place when the assertions run.
        AlarmeActivity tela = Robolectric.buildActivity(AlarmeActivity.class, intent).setup().get();

        assertEquals("Beba 245 ml", ((TextView) tela.findViewById(R.id.txAlarmeVolume)).getText().toString());
        assertEquals("Continue assim!", ((TextView) tela.findViewById(R.id.txIncentivo)).getText().toString());
        ImageView agua = tela.findViewById(R.id.ivAgua);
        // The image may be any of the ten, so the test checks only membership, not which one was
        // chosen.
        assertTrue(Arrays.asList(R.drawable.agua1, R.drawable.agua2, R.drawable.agua3, R.drawable.agua4,
                R.drawable.agua5, R.drawable.agua6, R.drawable.agua7, R.drawable.agua8, R.drawable.agua9,
                R.drawable.agua10).contains(shadowOf(agua.getDrawable()).getCreatedFromResId()));
        // The ad load is detected from the AdView log entries that Robolectric's ShadowLog
        // records, one of which starts with "loadAd".
        assertTrue(ShadowLog.getLogsForTag("AdView").stream().anyMatch(l -> l.msg.startsWith("loadAd")));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aNewResumeReleasesTheEarlierWakeLock() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmeActivity.class).putExtra("volume_parcial", "Beba 245 ml");
        ActivityController<AlarmeActivity> tela = Robolectric.buildActivity(AlarmeActivity.class, intent).setup();
        // The first lock is kept so it can be told apart from the one taken on the next resume.
        PowerManager.WakeLock primeiro = ShadowPowerManager.getLatestWakeLock();
        tela.pause().resume();
        assertFalse(primeiro.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
