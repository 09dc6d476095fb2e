package com.bravaren.h2oAlarm.lib.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bravaren.h2oAlarm.lib.R;
import com.bravaren.h2oAlarm.lib.constantes.Constantes;
import com.bravaren.h2oAlarm.lib.constantes.EnumUnidadesMedidas;
import com.bravaren.h2oAlarm.lib.util.MensagemUtil;
import com.bravaren.h2oAlarm.lib.util.MultiSelectListPreference;
import com.bravaren.h2oAlarm.lib.util.Util;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Classe que será a tratativa do lançamento do alarme
 * 
 */
public class AlarmeReceiver extends BroadcastReceiver {
    
    // identificador de notificação.
    public static int NOTIFICATION_ID = 1;
    
    /**
     * These fields are reassigned on every onReceive and are read later by startSoundTask and its
     * thread.
     */
    private Context context;
    
    private GerenciadorAlarmes gerenciador;
    
    private AlarmeService alarmeService;
    
    private SharedPreferences prefs = null;
    
    /**
     * Indicador se alterna o volume ou não para tocar o alarme
     */
    private boolean isSubstituirVolume;
    
    /**
     * O volume que será utilizado para alterar o volume
     */
    private Integer volumeSubstituto;
    
    /**
     * Vai servir justamente para verificar a tela está ligada
     */
    private PowerManager powerManager;
    
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.context = context;
        
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            
            // pegando a instancia do gerenciador
            gerenciador = new GerenciadorAlarmes(context);
            
            // pegando o servico do alarme
            alarmeService = new AlarmeService(context, gerenciador);
            
            // precisamos verificar se deve ser feito um alarme hoje
            String diasSelecionados = prefs.getString(Constantes.PREFS_DIAS_SEMANA, 
                  Constantes.PREFS_DIAS_SEMANA_DEFAULT);
            // The default value lists the days separated by '~'.
            List<String> listSemana = MultiSelectListPreference.deserialize(diasSelecionados);
            // pegando o dia da semana atual
            Calendar c = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the saved list must hold those
            // numbers as strings; the default covers all seven.
            int diaSemana = c.get(Calendar.DAY_OF_WEEK);
            // verificando si o dia de hoje está selecionado (se não estiver encerra a chamada)
            if(!listSemana.contains(String.valueOf(diaSemana))) {
                // Returning here skips the notification, sound, vibration and screen.
                return;
            }
            
            // pegando o peso do usuário
            String peso = prefs.getString(Constantes.PREFS_PESO, "0");
            // Empty text counts as weight 0; any other non-numeric text throws
            // NumberFormatException, which the catch below turns into the error message.
            Long pesoLong = "".equals(peso) ? 0 : Long.valueOf(peso);
            
            // pegando a unidade de peso do usuário
            String unPeso = prefs.getString(Constantes.PREFS_UNIDADE_PESO, 
               context.getString(R.string.pesos_val_padrao));
            
            // volume diário dividido pela quantidade de alarmes ativos
            int qtdeAtivos = alarmeService.obterQuantidadeAtivos();
            
            // pegando a unidade de peso atual
            EnumUnidadesMedidas unidMedidaPeso = EnumUnidadesMedidas.getEnumBySigla(unPeso);
            
            // pegando a unidade de volume do usuário
            String unVolume = prefs.getString(Constantes.PREFS_UNIDADE_VOLUME, 
                  context.getString(R.string.volumes_val_padrao));
            // Null when the saved text matches no sigla; the formatting below then throws and ends
            // in the catch.
            EnumUnidadesMedidas unidMedidaVolume = EnumUnidadesMedidas.getEnumBySigla(unVolume);
            
            float volumeParcial = alarmeService.calcularVolumeParcial(pesoLong, qtdeAtivos, unidMedidaPeso, unidMedidaVolume);
            
            // Pegar o texto que virá aqui
            String textoFormatado = 
                  String.format(Util.getFormatacao(volumeParcial), volumeParcial) + " " +
                  EnumUnidadesMedidas.getEnumBySigla(unVolume).getSigla();
            
            String notificationTitle = context.getString(R.string.app_name);
            
            String notificationSubject = 
                  context.getString(R.string.notification_message) + " (" + textoFormatado + ")!";
            
            Resources res = context.getResources();
            String[] subtext = res.getStringArray(R.array.subtext);
            // nextInt(5) gives 0 to 4, so R.array.subtext needs at least five entries or the
            // lookup throws.
            int randomizer = new Random().nextInt(5);
            
            // testando se está ligado o alarme
            if(prefs.getBoolean(Constantes.PREFS_ALARM, false)) {
                
                // mostrando notificacao
                if(prefs.getBoolean(Constantes.PREFS_ALARM_NOTIFICACAO, false)) {
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    
                    // Request code 0 with no flags means every alarm uses the same PendingIntent
                    // for MainActivity.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    
                    // Notifications are posted under the fixed NOTIFICATION_ID, so a new alarm
                    // replaces the previous one instead of adding another.
                    NotificationManager notificationManager 
                        = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    
                    // Notification compact
                    Notification notification = 
                        new NotificationCompat.Builder(context).setContentTitle(notificationTitle)
                          .setContentText(notificationSubject)
                          .setSubText(subtext[randomizer])
                          .setTicker(context.getString(R.string.notification_message_beba_agua))
                          .setSmallIcon(R.mipmap.ic_launcher)
                          .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                          .setAutoCancel(true).setContentIntent(contentIntent).build();
                    
                    // identifica 1 notificação para a classe AlarmeReceiver.
                    notificationManager.notify(NOTIFICATION_ID, notification);

                }
                
                // tocando áudio
                if(prefs.getBoolean(Constantes.PREFS_ALARM_SONORO, false)) {
                    // Sound timing depends on whether the alarm screen is enabled; see
                    // startSoundTask.
                    startSoundTask();
                }
                
                // vibração
                if(prefs.getBoolean(Constantes.PREFS_ALARM_VIBRATORIO, false)) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Starts at once, vibrates 250 ms, pauses 250 ms, vibrates 400 ms, pauses 500
                    // ms: 1400 ms in all.
                    long[] pattern = {0, 250, 250, 400, 500}; // OFF/ON/OFF/ON...
                    vibrator.vibrate(pattern, -1); // Vibra o padrão uma única vez, sem repetir.
                }
      
                // Ligando a janela do popup
                if(prefs.getBoolean(Constantes.PREFS_ALARM_TELA, false)) {
                    
                    // qual a intent que deve ser chamada (activity chamada apos o despertar)
                    Intent intentTela = new Intent(context, AlarmeActivity.class);
                    // AlarmeActivity reads these extras by the same keys.
                    intentTela.putExtra("volume_parcial", context.getString(R.string.notification_message_beba) + " " + textoFormatado);
                    intentTela.putExtra("mensagem_incentivo", subtext[randomizer]);
                    // Required to start an activity from a receiver's context, which is not an
                    // activity.
                    intentTela.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // abrindo a tela
                    context.startActivity(intentTela);
                }
            }
       } catch (Exception e) {
           // Any failure above shows the generic error message; nothing already shown or started
           // is undone.
           MensagemUtil.mensagem(context, R.string.msg_erro);
           e.printStackTrace();
       }
    }
    
    /**
     * Iniciar a tarefa de tocar o alarme
     */
    public void startSoundTask() {
        
        // With the alarm screen enabled, sound waits on a background thread for the display to
        // come on.
        if(prefs.getBoolean(Constantes.PREFS_ALARM_TELA, false)) {
            
            new Thread() {
                // sobreescrevendo o metodo run
                public void run() {
                    // preparando para rodar a thread.
                    Looper.prepare();
                    try {
                        // contando as tentativas (de meio segundo cada)
                        int count = 0;
                        // esperando até a tela acender.
                        while (!powerManager.isScreenOn() && count <= 20) {
                            // Polls every 500 ms; count 0 through 20 gives 21 checks, about 10.5
                            // seconds, then the sound plays anyway.
                            Thread.sleep(500);
                            count++;
                        }
                        
                        // executando a task
                        new SoundTask(context).execute();
                        
                    } catch (InterruptedException e) {
                        // capturando a exceção para encerrar apropriadamente a thread.
                        e.printStackTrace();
                        Log.e("onCreate", e.getMessage());
                    }
                }
            }.start();
        } else {
            // With no alarm screen, the sound starts at once.
            new SoundTask(context).execute();
        }
    }
    
    public boolean isSubstituirVolume() {
        return isSubstituirVolume;
    }

    public void setSubstituirVolume(boolean isSubstituirVolume) {
        this.isSubstituirVolume = isSubstituirVolume;
    }

    public Integer getVolumeSubstituto() {
        return volumeSubstituto;
    }

    public void setVolumeSubstituto(Integer volumeSubstituto) {
        this.volumeSubstituto = volumeSubstituto;
    }

}
