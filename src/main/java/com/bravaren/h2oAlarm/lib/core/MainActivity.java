/*
 * Hosts the alarm list inside a navigation drawer and ties preference changes to alarm scheduling.
 * onCreate builds the toolbar and drawer, starts interstitial ad handling through Propaganda,
 * registers prefListener on the default shared preferences, opens the preference editor when
 * required fields are not valid, and places ListaAlarmesFragment in the main container. The alarm
 * manager and the alarm service are created lazily through their getters and reached by other code
 * through this activity; the service is built on top of the manager. Switching the "alarme"
 * preference generates or cancels alarms, while quantity or hour changes only raise
 * flagGerarCalculoAlarmes. onDestroy unregisters the listener, shows a loaded interstitial and
 * closes the manager.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravaren.h2oAlarm.lib.AnalyticsTrackers;
import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.util.MensagemUtil;

/**
 * Activity inicial de lista de alarmes.
 * 
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    private NavigationView nvDrawer;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mToggle;

    /**
     * Created lazily by getGerenciador and closed in onDestroy.
     */
    private GerenciadorAlarmes gerenciador;
    private ValidacaoCampos validacaoCampos;
    /**
     * Created by getAlarmeService from the manager, so it depends on getGerenciador having a
     * usable instance.
     */
    private AlarmeService alarmeService;

    /**
     * Default shared preferences; the same instance is handed to ValidacaoCampos for its checks.
     */
    private SharedPreferences prefs = null;

    /**
     * Set to true when the quantity or the start or end hour preference changes; this class never
     * sets it back to false, so other code reads it through isFlagGerarCalculoAlarmes and clears
     * it through the setter.
     */
    private boolean flagGerarCalculoAlarmes = false;
    /**
     * Class of the fragment currently in main_fragment, compared by name in
     * onNavigationItemSelected so that choosing the list while it is already shown does not
     * recreate it.
     */
    private Class activeFragment = null;

    private Propaganda propaganda;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.drawer_activity_main);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // NavigationDrawer
        mDrawer = findViewById(R.id.drawer_layout);
        nvDrawer = findViewById(R.id.nav_view);

        mToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        mDrawer.addDrawerListener(mToggle);
        mToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Makes the hardware volume keys change the notification stream, the same stream SoundTask
        // plays alarm sounds on.
        setVolumeControlStream(android.media.AudioManager.STREAM_NOTIFICATION);


        propaganda = new Propaganda(this);

        // Counts this launch and may start loading an interstitial, which onDestroy later shows if
        // it finished loading.
        propaganda.configurarAdsInterstitial(getString(R.string.unit_id_interstetial));

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, the defaults from the preferencias XML are applied only if they
        // have not been applied before, so values the user already changed stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.preferencias, false);
        // Registered before the validation below, so changes made in the preference editor it may
        // open are already handled by prefListener.
        this.prefs.registerOnSharedPreferenceChangeListener(this.prefListener);

        this.validacaoCampos = new ValidacaoCampos(this, this.prefs);
        // When required preferences are missing, the editor opens on top of this activity;
        // onRestart finishes this activity if they are still invalid when the user comes back.
        if (!this.validacaoCampos.isCamposPreferenciaisObrigatoriosValidos()) {
            startActivity(new Intent(this, EdicaoPreferencias.class));
        }

        // The manager is obtained first because getAlarmeService builds the service on it.
        this.gerenciador = this.getGerenciador();
        this.alarmeService = this.getAlarmeService();


        // Initial screen; recording its class in activeFragment stops a later drawer choice of the
        // list from replacing it with a new copy.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, ListaAlarmesFragment.newInstance()).commit();
        activeFragment = ListaAlarmesFragment.class;



        // After any update the install time and last update time differ, so this branch runs on
        // every start from then on, cancelling existing alarms and generating them again from
        // current preferences.
        if (isInstallFromUpdate()) {
            this.alarmeService.cancelarAlarmes();
            /*
			 * Gerando alarmes
			 */
            this.alarmeService.gerarAlarmes();
        }
    }

    /**
     * Drawer handler: the list item and any unknown item swap in ListaAlarmesFragment only when
     * another fragment is active; settings, about and share open other screens and leave the
     * fragment untouched. The drawer is closed on every choice and true marks the item as handled.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        Class fragmentClass = null;
        boolean trocarFragment = false;
        if (item.getItemId() == R.id.nav_lista_alarmes) {
            fragmentClass = ListaAlarmesFragment.class;
            // activeFragment is set in onCreate, so with only the list fragment in use this is
            // false and nothing is replaced.
            if (activeFragment == null || !ListaAlarmesFragment.class.getName().equals(activeFragment.getName()) ) {
                trocarFragment = true;
                activeFragment = ListaAlarmesFragment.class;
            }
        } else if (item.getItemId() == R.id.nav_configuracao) {
            startActivity(new Intent(this, EdicaoPreferencias.class));
        } else if (item.getItemId() == R.id.nav_info) {
            AboutDialog d = new AboutDialog(this);
            d.setTitle("");
            d.show();
        } else if (item.getItemId() == R.id.nav_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Body text, URL prefix and package name are joined; the leading empty string turns
            // the CharSequence values into one String concatenation.
            String shareBody = "" + getText(R.string.txt_share_body) + getText(R.string.txt_share_body_url1) + getPackageName();
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.txt_share_subject));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.action_compartilhar)));
        } else {
            fragmentClass = ListaAlarmesFragment.class;
            if (activeFragment == null || !ListaAlarmesFragment.class.getName().equals(activeFragment.getName()) ) {
                trocarFragment = true;
                activeFragment = ListaAlarmesFragment.class;
            }
        }

        if (trocarFragment) {
            Fragment fragment = null;
            try {
                // Reflection needs a public no-argument constructor in the fragment class.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
        }
        mDrawer.closeDrawers();
        return true;
    }

    /**
     *
     * @return the service of alarms
     */
    public AlarmeService getAlarmeService() {
        if (this.alarmeService == null) {
            this.alarmeService = new AlarmeService(this, this.getGerenciador());
        }
        return this.alarmeService;
    }

    /**
     *
     * @return manager os alarms
     */
    public GerenciadorAlarmes getGerenciador() {
        if (this.gerenciador == null) {
            this.gerenciador = new GerenciadorAlarmes(this);
        }
        return this.gerenciador;
    }

    /**
     *
     * @return get check flag
     */
    public boolean isFlagGerarCalculoAlarmes() {
        return this.flagGerarCalculoAlarmes;
    }

    /**
     *
     * @param flagGerarCalculoAlarmes
     *            set flag
     */
    public void setFlagGerarCalculoAlarmes(boolean flagGerarCalculoAlarmes) {
        this.flagGerarCalculoAlarmes = flagGerarCalculoAlarmes;
    }

    /**
     *
     * @return ad manager
     */
    public Propaganda getPropaganda() {
        return this.propaganda;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user returns, for example from the preference editor opened in onCreate;
        // if the required fields are still invalid the activity closes.
        if (!this.validacaoCampos.isCamposPreferenciaisObrigatoriosValidos()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        if (this.prefListener != null) {
            // Unregistering stops preference callbacks from reaching a destroyed activity.
            this.prefs.unregisterOnSharedPreferenceChangeListener(this.prefListener);
        }

        mDrawer.removeDrawerListener(mToggle);


        // Shows the interstitial loaded in onCreate while the app is being left; Propaganda only
        // shows it if loading has finished.
        propaganda.showInterstitial();

        this.gerenciador.close();

        super.onDestroy();
    }

    /**
     * Esse método é chamado assim que há uma mudança nas preferências.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Called for every preference change; only the keys checked below have an effect.
        public void onSharedPreferenceChanged(SharedPreferences prefs, String chave) {
            if (chave.equals("alarme")) {
                // true is the fallback when the key has no stored value, so a missing value counts
                // as alarms switched on.
                if (prefs.getBoolean(chave, true)) {
                    ativarAlarmes();
                } else {
                    desativarAlarmes();
                }
            }
            if (chave.equals("prefQuantidade")) {
                // Quantity and hour changes only mark the alarms for recalculation here; the new
                // schedule is not generated in this listener.
                setFlagGerarCalculoAlarmes(true);
            }
            if (chave.equals("prefHoraInicial") || chave.equals("prefHoraFinal")) {
                setFlagGerarCalculoAlarmes(true);
            }
        }
    };

    /**
     * Ativando os alarmes de acordo preferências definidas.
     */
    private void ativarAlarmes() {
        // Alarms are generated and the confirmation shown only when the required preferences are
        // valid; otherwise switching alarms on does nothing visible.
        if (this.validacaoCampos.isCamposPreferenciaisObrigatoriosValidos()) {
            /*
			 * Gerando alarmes
			 */
            this.alarmeService.gerarAlarmes();
            MensagemUtil.mensagem(this, R.string.msg_alarmes_ativados);
        }
    }

    /**
     * Desativando os alarmes de acordo preferências definidas.
     */
    private void desativarAlarmes() {
        // Cancelling needs no validation, so it always runs and always shows the message.
        this.alarmeService.cancelarAlarmes();
        MensagemUtil.mensagem(this, R.string.msg_alarmes_desativados);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button opens the drawer.
            mDrawer.openDrawer(GravityCompat.START);
            return true;
        }


        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.menu_item_share) {
            try {
                // Analytics failures are caught so the share chooser still opens.
                Tracker mTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Share")
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareBody = ""+getText(R.string.txt_share_body)+getText(R.string.txt_share_body_url1)+getPackageName();
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.txt_share_subject));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            // There is no return after sharing, so the item also passes through the settings check
            // and reaches the superclass call.
            startActivity(Intent.createChooser(shareIntent, getText(R.string.action_compartilhar)));
        }

        if (id == R.id.menu_item_settings) {
            Intent i = new Intent(this, EdicaoPreferencias.class);
            startActivity(i);
            return true;
        }



        return super.onOptionsItemSelected(item);
    }

    /**
     *
     * @return Return true if this is the first install.
     */
    public boolean isFirstInstall() {
        boolean res = false;
        try {
            // Equal first install and last update times mean the app has never been updated; if
            // the package lookup fails the result is true.
            res = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime == getPackageManager().
                    getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            res=true;
        }

        return res;
    }

    /**
     *
     * @return Return true if the app was updated after its first install.
     */
    public boolean isInstallFromUpdate() {
        boolean res = false;
        try {
            // Opposite of isFirstInstall, except that a failed package lookup leaves the result
            // false.
            res = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime != getPackageManager().
                    getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return res;
    }

}
