/*
 * Holds a single static loading dialog like MyDialog's but without a cancel link: Show replaces
 * any open dialog, updateMessage changes its text, and Hide dismisses it and clears the reference.
 * Its state is separate from MyDialog's, so both can be open at once.
 */
package com.brabevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmprinter.R;

public class MyDialog2 {
    static Dialog _builder = null;

    public static void Show(String Msg, Context context, boolean isCanCancel)
    {
        Hide();
        _builder = null;
        View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
        TextView tv = (TextView) view.findViewById(R.id.loading_textView1);
        tv.setText(Msg);

        _builder = new Dialog(context, R.style.dialog);
        _builder.setContentView(view);
        _builder.show();
        // A back-key cancel closes the dialog but leaves _builder set until Hide or the next Show
        // runs.
        _builder.setCancelable(isCanCancel);
        _builder.setCanceledOnTouchOutside(false);
        _builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }});
    }

    public static void updateMessage(String msg)
    {
        if (_builder != null) {
            TextView tView = (TextView)_builder.findViewById(R.id.loading_textView1);
            tView.setText(msg);
        }
    }

    public static void Hide()
    {
        if (_builder != null) {
            _builder.dismiss();
            _builder = null;
        }
    }
}
