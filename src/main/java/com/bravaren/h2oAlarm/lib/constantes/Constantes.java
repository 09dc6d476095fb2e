package com.bravaren.h2oAlarm.lib.constantes;

/**
 * 
 * Classe onde serão armazenadas todas as constantes do sistema. Mantendo a organização.
 * 
 *
 */
public class Constantes {
    
    // Indica se o sistema está em desenvolvimento ou não
    public static final boolean FLAG_DESENVOLVIMENTO = false;
    
    // O nome do pacote de APPs
    public static final String PACKAGE_PRO = "com.bravaren.medicamentoAlarme.pro";
    
    /**
     * Upper bound on the number of alarms that may be scheduled.
     */
    public static final int MAX_NUMBER_OF_ALARMS = 30;
    
    // Fica aqui o nome do arquivo de preferences de propaganda (como nao existirá ele terá padrao)
    public static final String PREFS_NAME_PROPAGANDA = "H2oAlarmMyPrefsFilePropaganda";
    
    // Dizendo qual a quantidade de alarmes que serão programados por dia
    public static final String PREFS_QUANTIDADE_ALARMES = "prefQuantidade";
    
    // Dizendo o horário inicial
    public static final String PREFS_HORA_INICIAL = "prefHoraInicial";
    /**
     * Default start time in HH:mm, 24-hour form, used when no start time has been saved.
     */
    public static final String PREFS_HORA_INICIAL_PADRAO = "09:00";
    
    // Dizendo o horário final
    public static final String PREFS_HORA_FINAL = "prefHoraFinal";
    /**
     * Default end time in the same HH:mm form; with the default start it gives a 12-hour window.
     */
    public static final String PREFS_HORA_FINAL_PADRAO = "21:00";
    
    // Dizendo qual o peso do usuário
    public static final String PREFS_PESO = "prefPeso";
    
    // Dizendo qual a unidade de peso do usuário
    public static final String PREFS_UNIDADE_PESO = "prefUnidadePeso";
    
    // Dizendo qual a unidade de volume do usuário
    public static final String PREFS_UNIDADE_VOLUME = "prefUnidadeVolume";
    
    // Dizendo qual a versão da aplicação
    public static final String PREFS_VERSAO = "versao";
    
    // Indicador se o alarme está ligado ou não
    public static final String PREFS_ALARM = "alarme";
    public static final boolean PREFS_ALARM_PADRAO = true;
    
    // Indicador se o alarme sonoro está ligado ou não
    public static final String PREFS_ALARM_SONORO = "alarme_sonoro";
    public static final boolean PREFS_ALARM_SONORO_PADRAO = true;
    
    // Indicador se deve substituir o volume para tocar o alarme
    public static final String PREFS_ALARM_SUBSTITUIR_VOLUME = "prefAlarmeSubstituirVolume";
    public static final boolean PREFS_ALARM_SUBSTITUIR_VOLUME_DEFAULT = false;
    
    // Indica qual o volume para quando deve substituir o volume (Porcentagem)
    public static final String PREFS_ALARM_VOLUME = "prefVolume"; 
    /**
     * Whole percentage, so 80 means 80 percent.
     */
    public static final int PREFS_ALARM_VOLUME_DEFAULT = 80; // 80%
    
    /**
     * Boolean key for showing a notification; AlarmeReceiver reads a missing value as false.
     */
    public static final String PREFS_ALARM_NOTIFICACAO = "alarme_notificacao";
    
    /**
     * Boolean key for opening AlarmeActivity; AlarmeReceiver reads a missing value as false, and
     * it also decides whether sound waits for the screen.
     */
    public static final String PREFS_ALARM_TELA = "alarme_tela";
    
    /**
     * Boolean key for vibrating; AlarmeReceiver reads a missing value as false.
     */
    public static final String PREFS_ALARM_VIBRATORIO = "alarme_vibratorio";
    
    // indica qual o ringtone ou som que deve tocar
    public static final String PREFS_RINGTONE = "prefRingtone";
    public static final String PREFS_RINGTONE_PADRAO = "";
    
    
    // Indicador de quais dias serão utilizados os Alarmes
    public static final String PREFS_DIAS_SEMANA = "chk_dias_semana";
    
    // Os dias da semana onde o alarme vai tocar
    public static final String PREFS_DIAS_SEMANA_DEFAULT = "0~1~2~3~4~5~6~7";
    
    public static final String PREFS_APPS_QTDE_USED = "prefAppQtdeUsed";
    public static final String PREFS_APPS_DATE_USED = "prefAppDateUsed";
    
}
