/*
 * Lets the user pick Chinese or English and stores the choice under "language" in the "language"
 * shared preferences. It then starts the app's launch activity with CLEAR_TOP. The radio button
 * for the passed-in language is pre-checked, and any value other than "english" is treated as
 * Chinese.
 */
package com.brabevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brabevia.kmprinter.R;

public class LanguageSelectDialog {

    /**
     * Static so both button handlers dismiss the dialog from the latest show call.
     */
    static Dialog _builder = null;

    public static void show(final Context context, String language){

        final SharedPreferences.Editor editor = context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .edit();

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_language, null);
        RadioButton chineseButton = (RadioButton)view.findViewById(R.id.language_chinese);
        RadioButton englishButton = (RadioButton)view.findViewById(R.id.language_english);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
        if(language.equals("english")){
            englishButton.setChecked(true);
        }else{
            chineseButton.setChecked(true);
        }
        final Intent i = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP removes the activities above the launch activity when it is already in the
        // task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clString;
                // Any state other than the Chinese button being checked, including none checked,
                // stores "english".
                if(radioGroup.getCheckedRadioButtonId() == R.id.language_chinese){
                    clString = "chinese";
                }else{
                    clString = "english";
                }
                _builder.dismiss();
                editor.putString("language", clString);
                // commit writes synchronously, so the value is stored before the relaunch starts.
                editor.commit();
                context.startActivity(i);
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _builder.dismiss();
            }
        });

        _builder = new Dialog(context, R.style.dialog);
        _builder.setContentView(view);
        _builder.show();
        _builder.setCanceledOnTouchOutside(false);
    }
}
