package com.bravaren.h2oAlarm.lib.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravaren.h2oAlarm.lib.AnalyticsTrackers;
import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.EnumImagens;
import com.bravaren.h2oAlarm.lib.util.Util;

/**
 * Activity do alarme quando é tocado pela primeira vez
 * 
 *
 */
public class AlarmeActivity extends Activity {
    
    private PowerManager powerManager;
    
    private Thread thread;
    
    private PowerManager.WakeLock wakeLock;
    
    private AdView mAdView;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        setContentView(R.layout.alarme);

        // These flags let the window show over the lock screen, wake the display and keep it on
        // while the alarm is visible.
        getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);

        ImageView imagemAgua = findViewById(R.id.ivAgua);
        imagemAgua.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in));
        
        // pegando o mapa de parametros recebidos
        Bundle parametros = getIntent().getExtras();
        
        int idImagem = EnumImagens.getIdAleatorio();
        imagemAgua.setImageResource(idImagem);
        
        // AlarmeReceiver puts both volume_parcial and mensagem_incentivo in the extras.
        String mensagem = parametros.getString("volume_parcial", "");
        TextView tvMensagem = findViewById(R.id.txAlarmeVolume);
        tvMensagem.setText(mensagem);
        
        mensagem = (parametros != null ? parametros.getString("mensagem_incentivo", "") : "");
        tvMensagem = findViewById(R.id.txIncentivo);
        tvMensagem.setText(mensagem);
        
        // INICIALIZANDO A TELA COM PROPAGANDA
        Propaganda propa = new Propaganda(AlarmeActivity.this);
        // The banner is configured before the pro check, which only hides it afterwards.
        propa.configurarAds(R.id.adViewTelaAlarme);
        
        // pegando o adView
        mAdView = this.findViewById(R.id.adViewTelaAlarme);
        
        // VERSÃO PRO
        if(Util.isProVersion(this)) {
           mAdView.setVisibility(View.GONE);
        }
                
        // Starts the countdown that closes this screen after about 46 seconds.
        goscreenoff();
    }
    /**
     * 
     * @see Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flags are added again on every resume, not only on creation.
        getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Each resume acquires a new wake lock into the same field, releasing the one before, so
        // the countdown thread releases the one still held.
        this.turnOnScreen();
      
      mAdView.resume();
      
      //configurar os GA
      try {
         // Analytics errors are caught and printed so they cannot stop the alarm screen.
         Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

               // Set screen name.
               t.setScreenName("onResume~" + this.getClass().getSimpleName());

               // Send a screen view.
               t.send(new HitBuilders.ScreenViewBuilder().build());
      } catch (Exception e) {
         e.printStackTrace();
      }
       
    }
       
    
    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
       super.onPause();
       mAdView.pause();
    }

    
    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
       // The ad view is destroyed before the activity's own teardown.
       mAdView.destroy();
       super.onDestroy();
    }
    
    public void goscreenoff() {
        thread = new Thread() {
            @Override
            /**
             * Este método é quem roda na Thread
             */
            public void run() {
                int count = 0;
                // Whether the wait ends normally or by interruption, the finally block releases
                // the wake lock and closes the activity.
                try {
                    // count runs from 0 through 45, so the loop runs 46 times, about 46 seconds.
                    while (count <= 45) { // 45 segundos para apagar mais (quer dizer 46)
                        // se não foi interrompida (durante a execução dorme por 1s)
                        if (!thread.isInterrupted()) {
                            Thread.sleep(1000);
                        }
                        // Once interrupted, the sleep is skipped and the remaining iterations end
                        // at once.
                        count++;
                    }
                } catch (InterruptedException e) {} finally {
                    // liberando o wake lock
                    wakeLock.release();
                    // saindo da activity
                    finish();
                }
            }
        };
        // dispara a thread
        thread.start();
    }
    
    /**
     * Acordar o aparelho e ligar a tela.
     */
    public void turnOnScreen() {
        // turn on screen
        Log.v("ProximityActivity", "ON!");
        // Turns the screen on at full brightness when acquired; held with no timeout until
        // released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock =
              powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                    "tag");
        wakeLock.acquire();
    }
    
    /**
     * Desligar a tela usando o sensor de proximidade.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void turnOffScreen() {
        // turn off screen
        Log.v("ProximityActivity", "OFF!");
        // Replaces the field, so the lock acquired by turnOnScreen is no longer referenced here.
        // The annotation declares API 21.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
        wakeLock.acquire();
    }

}
