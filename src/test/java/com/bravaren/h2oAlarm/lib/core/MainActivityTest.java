/*
 * Tests the main screen's drawer, menu, about dialog, sharing, ads and analytics. The ad and
 * analytics classes used in this build write their calls to the log. vezes counts log lines by tag
 * and prefix, and enviado searches the tracker's lines. The ad rules read a separate preferences
 * file holding a use count and the day an interstitial was last shown. Each getNextStartedActivity
 * removes the intent it returns from the queue.
 */
package com.bravaren.h2oAlarm.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.bravaren.h2oAlarm.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;

/** The drawer and menu, the ads and the analytics of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;
    private SharedPreferences anuncios;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefPeso", "70").putString("prefQuantidade", "8").commit();
        anuncios = app.getSharedPreferences("H2oAlarmMyPrefsFilePropaganda", Context.MODE_PRIVATE);
    }

    private long vezes(String tag, String inicio) {
        // ShadowLog keeps every line logged during a test, so these counts add up over every
        // activity the test builds; the expected 1, 2 and 3 below are running totals.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(inicio)).count();
    }

    private boolean enviado(String trecho) {
        // A logged hit is a HashMap's toString, with entries as key=value, so fragments such as
        // "&t=screenview" can be matched as plain text.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains(trecho));
    }

    private String compartilhado(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser's EXTRA_INTENT, so the text is read from the
        // inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void drawerAndMenuOpenSettingsAboutAndShare() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_configuracao));
        assertEquals(EdicaoPreferencias.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_info));
        Dialog sobre = ShadowDialog.getLatestDialog();
        assertTrue(sobre instanceof AboutDialog);
        assertEquals(app.getString(R.string.versao) + ": 1.0", ((TextView) sobre.findViewById(R.id.info_versao)).getText().toString());

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        String texto = app.getString(R.string.txt_share_body) + app.getString(R.string.txt_share_body_url1) + "com.bravaren.h2oAlarm";
        assertEquals(texto, compartilhado(main));

        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        assertEquals(texto, compartilhado(main));
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        assertEquals(EdicaoPreferencias.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void analyticsSendsScreenViewsAndTheShareEvent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen name sent with the hit must be "onResume~ListaAlarmesFragment", so the screen
        // view is tied to the list fragment's resume.
        assertTrue(enviado("&t=screenview") && enviado("onResume~ListaAlarmesFragment"));
        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        assertTrue(enviado("&ea=Share") && enviado("&ec=Action"));
    }

    @Test
    public void destroyKeepsTheApplicationFlags() {
        int flags = app.getApplicationInfo().flags;
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(flags, app.getApplicationInfo().flags);
    }

    @Test
    public void bannerLoadsAndInterstitialComesOnNewDayOrFifthUseAndShowsOnClose() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The banner requests one ad on each launch.
        assertEquals(1, vezes("AdView", "loadAd"));
        // First use: no day stored counts as today, so the count goes from 1 to 2 and no ad loads.
        assertEquals(0, vezes("InterstitialAd", "loadAd"));
        assertEquals(2, anuncios.getInt("prefAppQtdeUsed", 0));
        main.pause().stop().destroy();
        assertEquals(0, vezes("InterstitialAd", "show"));

        // A stored count of 4 gives a launch with no interstitial. The launch after it must load
        // one and reset the count to 1.
        anuncios.edit().putInt("prefAppQtdeUsed", 4).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, vezes("InterstitialAd", "loadAd"));

        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, vezes("InterstitialAd", "loadAd"));
        assertEquals(1, anuncios.getInt("prefAppQtdeUsed", 0));
        // The listener is called directly because nothing in this build reports a failed load; the
        // test expects one retry, which makes the running total 2.
        main.get().getPropaganda().onAdFailedToLoad(3);
        assertEquals(2, vezes("InterstitialAd", "loadAd"));
        main.pause().stop().destroy();
        // Destroying the activity shows the loaded interstitial and stores the time it was shown,
        // which must be within a minute of now.
        assertEquals(1, vezes("InterstitialAd", "show"));
        long mostrado = anuncios.getLong("prefAppDateUsed", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - mostrado) < 60000);

        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DATE, -1);
        // A day stored as yesterday with a count of only 2 must still load an interstitial, taking
        // the running total to 3.
        anuncios.edit().putLong("prefAppDateUsed", ontem.getTimeInMillis()).putInt("prefAppQtdeUsed", 2).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, vezes("InterstitialAd", "loadAd"));
    }
}
