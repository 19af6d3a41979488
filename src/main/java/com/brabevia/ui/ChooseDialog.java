/*
 * Shows a picker offering two connection routes, and tapping either one opens the matching
 * follow-up dialog and closes the picker. The dialog is rebuilt on every show call and kept in one
 * static field, so hide acts on whichever picker was built last.
 */
package com.brabevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmprinter.R;

public class ChooseDialog {
    /**
     * Starts unset, so show must have run before hide is called.
     */
    private static Dialog mDialog;

    public static void show(Context context){
        initDialog(context);
        mDialog.show();
    }

    public static void hide(){
        mDialog.dismiss();
    }

    private static void initDialog(final Context context){
        AlertDialog.Builder chooseBuilder = new AlertDialog.Builder(context);
        View disInflate = LayoutInflater.from(context).inflate(R.layout.dialog_choose_type, null);
        TextView blueTooth = (TextView) disInflate.findViewById(R.id.dialog_choose_type_bluetooth);
        TextView wifi = (TextView) disInflate.findViewById(R.id.dialog_choose_type_wifi);
        chooseBuilder.setView(disInflate);
        mDialog = chooseBuilder.create();
        blueTooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next dialog is opened before the picker is dismissed, and both use the
                // context given to show.
                mainheader.showBlueToothDialog(context);
                hide();
            }
        });
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiDialog.show(context);
                hide();
            }
        });
    }

}
