/*
 * Runs the app's first launch as one Robolectric test and prints each screen to stdout through
 * imprimirMain and imprimirPreferencias. The splash asks for permissions and the test grants them.
 * The test then follows each intent an activity starts into MainActivity and then the settings
 * activity, enters a weight and an alarm count, goes back, and saves a drawing of the main screen.
 * The qualifiers fix the locale to Portuguese (Brazil) and the screen to 360x640 dp, and native
 * graphics mode makes drawing produce real pixels. getNextStartedActivity removes the intent it
 * returns from a queue, so the calls must follow the order in which activities start intents.
 */
package com.bravaren.h2oAlarm.lib.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravaren.h2oAlarm.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the host: run by the README's start command
 * (mvn -B -ntp test -Dtest=AppStart). It plays the system's part (permission answer, following
 * started activities) and a user's first entries on the settings screen, and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The device's notification volume, 5 of 7, as a phone would have it.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The shadow records the last requestPermissions call, so this is the exact list the
        // splash asked for; the same array is granted and echoed back below.
        String[] pedidas = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        System.out.println("== Splash asks for: " + String.join(", ", pedidas));
        // The first intent in the splash's queue is the one requestPermissions started, so it must
        // be read here, before the intent to MainActivity can be reached.
        System.out.println("== The system shows: " + shadowOf(splash).getNextStartedActivity().getAction() + "; the user allows all");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedidas);
        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // permission is reported as granted.
        int[] concedidas = new int[pedidas.length];
        // The request code the splash used is passed back so that its handler sees an answer to
        // its own request.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, pedidas, concedidas);

        Intent paraMain = shadowOf(splash).getNextStartedActivity();
        // The main activity is built with the splash's intent, so it sees whatever extras the
        // splash put there; setup runs it through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, paraMain).setup();
        imprimirMain(main.get());

        // This is the intent MainActivity started during setup, which the test then uses to open
        // the settings activity.
        Intent paraPreferencias = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped first, as Android does when another activity covers it, so
        // that the later restart and resume can run its return path.
        main.pause().stop();
        ActivityController<EdicaoPreferencias> edicao = Robolectric.buildActivity(EdicaoPreferencias.class, paraPreferencias).setup();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is put on one line so each printed block stays one line per item.
        System.out.println("== Dialog: " + shadowOf(dialogo).getTitle() + " / " + shadowOf(dialogo).getMessage().toString().replace("\n", " "));
        imprimirPreferencias(edicao.get().getPreferenceScreen());

        System.out.println("== The user enters a weight of 70 and 8 alarms, then goes back");
        ((EditTextPreference) edicao.get().findPreference("prefPeso")).setText("70");
        ((ListPreference) edicao.get().findPreference("prefQuantidade")).setValue("8");
        imprimirPreferencias(edicao.get().getPreferenceScreen());
        // Destroying settings and restarting main is what pressing back would do; the restart lets
        // main react to the new preferences.
        edicao.pause().stop().destroy();
        main.restart().resume();
        // This runs work posted to the main thread during resume, so the toast exists before it is
        // read.
        ShadowLooper.idleMainLooper();
        System.out.println("== Message: " + ShadowToast.getTextOfLatestToast());
        imprimirMain(main.get());

        View raiz = main.get().getWindow().getDecorView();
        // The decor view already has its 360x640 dp size from setup's layout; a view without a
        // size would give a zero-size bitmap, and createBitmap rejects that.
        Bitmap bmp = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality value 100; the path is relative to
            // the working directory, which is Maven's project folder.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Main screen saved as target/screen.png");
    }

    private void imprimirMain(MainActivity main) {
        System.out.println("== Main screen: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle()
                + (main.isFinishing() ? " (finishing)" : ""));
        for (int id : new int[] {R.id.main_dia_semana, R.id.main_volume, R.id.volumeTotal}) {
            System.out.println("  " + ((TextView) main.findViewById(id)).getText());
        }
        ListView lista = main.findViewById(android.R.id.list);
        // getView with a null convertView inflates a new row for each position, so rows can be
        // read even if the ListView has not laid out its children.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View linha = lista.getAdapter().getView(i, null, lista);
            System.out.println("  row: " + ((TextView) linha.findViewById(R.id.hora)).getText() + "  "
                    + ((TextView) linha.findViewById(R.id.volume)).getText()
                    + (((android.widget.CheckBox) linha.findViewById(R.id.chkAtivo)).isChecked() ? "  [on]" : "  [off]"));
        }
    }

    private void imprimirPreferencias(PreferenceScreen tela) {
        System.out.println("== Settings screen");
        // getPreference only walks the screen's direct children, so preferences nested in a
        // category are not printed; a null summary prints only the title.
        for (int i = 0; i < tela.getPreferenceCount(); i++) {
            Preference p = tela.getPreference(i);
            System.out.println("  " + p.getTitle() + (p.getSummary() != null ? ": " + p.getSummary().toString().replace("\n", " / ") : ""));
        }
    }
}
