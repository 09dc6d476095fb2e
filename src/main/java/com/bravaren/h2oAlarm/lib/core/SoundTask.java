/*
 * Plays one alarm sound on the notification stream from a background task, optionally overriding
 * the ringer mode and notification volume and putting them back afterwards. The constructor reads
 * the override flag and volume from the default preferences; onPreExecute fetches the audio and
 * notification managers, which doInBackground uses to record the original mode, ringer mode and
 * volume, request audio focus and, once focus is granted, set the replacement volume and start a
 * MediaPlayer. When the sound completes, the player calls stop, which releases it, restores the
 * saved settings through backToOriginal and abandons focus. On Android O and newer a delayed focus
 * grant starts playback later in onAudioFocusChange.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bravaren.h2oAlarm.lib.constantes.Constantes;
import com.bravaren.h2oAlarm.lib.constantes.EnumEfeitosSonoros;

import java.io.IOException;

public class SoundTask extends AsyncTask<Void, Integer, Void> implements AudioManager.OnAudioFocusChangeListener {
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private NotificationManager mNotificationManager;
    private AudioManager mAudioManager;
    /**
     * Raw user preference; isSubstituirVolume() returns it only when the app is also allowed to
     * change the notification policy.
     */
    private boolean isSubstituirVolume;



    /**
     * Notification stream volume index read from "prefVolume", applied only when the override is
     * active.
     */
    private Integer volumeSubstituto;
    private SharedPreferences prefs = null;

    /**
     * Captured at the start of doInBackground and written back by backToOriginal.
     */
    private int modeOriginal,
            ringerModeOriginal,
            volumeOriginal;
    /**
     * true only after this task has changed the volume, so backToOriginal leaves untouched
     * settings alone.
     */
    private boolean isVolumeAlterado;

    /**
     * Becomes true when focus is granted, at once or later; prevents onAudioFocusChange from
     * starting a second playback.
     */
    private boolean mPlaybackNowAuthorized = false; // Indicates whether playback is allowed

    public SoundTask(Context context) {
        this.mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.setSubstituirVolume(prefs.getBoolean("prefAlarmeSubstituirVolume", false));
        this.setVolumeSubstituto(prefs.getInt("prefVolume", Constantes.PREFS_ALARM_VOLUME_DEFAULT));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The managers are fetched here, before doInBackground runs; isSubstituirVolume reads
        // mNotificationManager on Android M and newer, so it is only usable after this point.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);


    }

    @Override
    protected Void doInBackground(Void... params) {
        isVolumeAlterado = false;
        // Original settings are recorded before any of them can be changed below.
        modeOriginal = mAudioManager.getMode();
        ringerModeOriginal = mAudioManager.getRingerMode();
        volumeOriginal = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        mPlaybackNowAuthorized = false; // Indicates whether we are
                        // allowed to play
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            AudioFocusRequest mFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(mPlaybackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(this)
                            .build();
            int res = mAudioManager.requestAudioFocus(mFocusRequest);
            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                mPlaybackNowAuthorized = false;
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mPlaybackNowAuthorized = true;
                if (isSubstituirVolume()) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                mPlaybackNowAuthorized = false;
            }
        } else {
            // Older versions request a transient gain on the notification stream and also unmute
            // it when overriding.
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_NOTIFICATION,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mPlaybackNowAuthorized = true;
                if (isSubstituirVolume()) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                }
            }
        }

        if (mPlaybackNowAuthorized) {
            if (isSubstituirVolume()) {
                // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself from playing a
                // feedback sound or vibration.
                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, getVolumeSubstituto(),
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                isVolumeAlterado = true;
            }
            try {
                // Player errors are printed and the task ends without playing.
                playAlarmeNormal();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void playAlarmeNormal() throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        Uri uri;
        // An empty value selects a random effect; any other value must be the name of an
        // EnumEfeitosSonoros constant, otherwise valueOf throws IllegalArgumentException, which
        // doInBackground catches.
        String alarme = prefs.getString("prefRingtone", "");
        if ("".equals(alarme)) {
            // android.resource URIs address a raw resource of this package by its numeric id.
            uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/"
                    + EnumEfeitosSonoros.getEfeitoAleatorio());
        } else {
            EnumEfeitosSonoros eSon = EnumEfeitosSonoros.valueOf(alarme);

            uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/"
                    + eSon.getId());

        }
        this.mMediaPlayer = new MediaPlayer();
		// A partial wake lock keeps the CPU running while the sound plays.
		this.mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        this.mMediaPlayer.setDataSource(mContext.getApplicationContext(), uri);
        this.mMediaPlayer.setVolume(1.0f, 1.0f);
        this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        // Completion calls stop, so the player is released and the audio settings restored as soon
        // as the sound ends.
        this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        // prepare is synchronous and returns once the source can be played.
        this.mMediaPlayer.prepare();
        this.mMediaPlayer.start();
    }

    public void backToOriginal() {
        // Restores the volume, then the mode, then the ringer mode, and clears the flag so a
        // second call does nothing.
        if (isVolumeAlterado) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeOriginal,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                mAudioManager.setMode(modeOriginal);
                mAudioManager.setRingerMode(ringerModeOriginal);

            } else {
                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeOriginal,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                mAudioManager.setMode(modeOriginal);
                mAudioManager.setRingerMode(ringerModeOriginal);
            }
            isVolumeAlterado = false;
        }
    }

    /**
     * Ends playback from the completion listener or from outside; because the player is set to
     * null and the flag is cleared, a repeated call only abandons focus again.
     */
    public void stop() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.toString());
        }
        backToOriginal();
        // Focus is abandoned even when nothing was played, for example after a denied request.
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * The override preference counts only when the app may change the Do Not Disturb policy:
     * notification policy access on M and newer, the ACCESS_NOTIFICATION_POLICY permission before
     * that.
     */
    public boolean isSubstituirVolume() {
        // Do I have permission to override the current mask
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check notification policy access
            if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                return false;
            }
        }else {
            int granted = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            if(granted == PackageManager.PERMISSION_DENIED){
                return false;
            }
        }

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

    /**
     * A gain after a delayed request starts the playback; the other changes are ignored, so
     * playback is never paused or ducked.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // On this delayed path doInBackground has already returned without setting the
                // replacement volume, so the sound plays at the current volume and backToOriginal
                // restores nothing.
                if (!mPlaybackNowAuthorized) {
                    mPlaybackNowAuthorized = true;
                    try {
                        playAlarmeNormal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            default:
        }
    }
}
