/*
 * Shows an about dialog with the app's version name read from the package manager, and offers a
 * static helper that reads a raw text resource. Both use the context that the constructor stores
 * in a static field, so readRawTextFile needs a dialog constructed first.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.bravaren.h2oAlarm.lib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Classe para representar o Dialog de about
 * 
 */
public class AboutDialog extends Dialog {
    
    /**
     * Static and shared by all instances, so the most recently constructed dialog's context is the
     * one used.
     */
    private static Context mContext;

    public AboutDialog(Context context) {
        super(context);
        AboutDialog.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.about);

        
        // Stays empty if the package lookup fails, so the label then shows with no version after
        // the colon.
        String version="";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final TextView tw = findViewById(R.id.info_versao);
        tw.setText(mContext.getText(R.string.versao)+": "+version);
    }

    /**
     * Appends lines with no separator between them, so line breaks are lost; returns null on a
     * read error, and the reader is closed either way with close errors ignored.
     */
    public static String readRawTextFile(int id)
    {
        InputStream inputStream = mContext.getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();

        try
        {
            while ((line = buf.readLine()) != null) text.append(line);
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try { buf.close(); } catch (IOException e) {}
        }
        
        return text.toString();
    }

}
