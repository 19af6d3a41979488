/*
 * Shows an update prompt that, once confirmed, downloads a package file from the server, shows
 * progress, saves it and hands it to the system installer. Show builds the dialog and wires two
 * buttons; the confirm button posts the download URL to mHandler after a short delay.
 * handleMessage starts an AsyncHttpClient request whose callbacks drive the progress bar, the save
 * and the install intent. The iscancel flag and the client field are shared between the cancel
 * paths and those callbacks, so a cancelled download is not installed.
 */
package com.brabevia.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmprinter.MainActivity;
import com.brabevia.kmprinter.R;
import com.brabevia.tool.utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.http.Header;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class DwoningDialog {
    Dialog _builder = null;
    // Set by the cancel button or by cancelling the dialog; onSuccess checks it, drops the data
    // when it is set, and resets it.
    boolean iscancel = false;
    Context context;
    // Created anew for each download in handleMessage and null until the first one starts, which
    // is why the cancel paths test it.
    AsyncHttpClient client;
    public LinearLayout newversiondowningLayout;
    LinearLayout progressLayout;
    LinearLayout outerLayout;
    LinearLayout innerLayout;


    TextView progressTextView,progressTextView2;
    public LinearLayout newverisontipLayout;
    public TextView Msg;
    LinearLayout updatetipLayout;
    String fnameString;

    public void Show(final String fileName,final Context context, boolean isCanCancel) {
        // Closes any dialog left from an earlier call before the state below is reset.
        Hide();
        iscancel = false;
        _builder = null;
        fnameString = fileName;
        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.dwoning, null);
        Msg = (TextView) view.findViewById(R.id.textView2);


        newverisontipLayout = (LinearLayout) view.findViewById(R.id.newvierisontip);

        updatetipLayout = (LinearLayout) view.findViewById(R.id.bluetoothselectcontent);

        progressLayout = (LinearLayout) view.findViewById(R.id.LinearLayout01);

        progressTextView = (TextView) view.findViewById(R.id.textView3);
        progressTextView2 = (TextView) view.findViewById(R.id.textView4);

        View btn = view.findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6.0及其以上版本
                    // Without write permission a separate permission dialog is shown and the
                    // download does not start; the user has to tap the button again afterwards.
                    int i=context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        fileauthorizationDialog.show(context);
                        return;
                    }
                }
                progressLayout.setVisibility(View.VISIBLE);
                updatetipLayout.setVisibility(View.GONE);
                // The bar views are looked up here because handleMessage reads outerLayout's width
                // and onProgress resizes innerLayout, so a download must start from this button.
                outerLayout = (LinearLayout) view.findViewById(R.id.downloadingouter);
                innerLayout = (LinearLayout) view.findViewById(R.id.downloadinginner);
                final String urlString = utility.serverPath+ "update/"+fileName;
                // The 100 ms delay gives the just-shown progress layout a chance to be measured
                // before handleMessage reads its width.
                mHandler.postDelayed(new Runnable(){
                    public void run() {
                        Message msgMessage = new Message();
                        msgMessage.obj = urlString;
                        mHandler.sendMessage(msgMessage);
                    }
                },100);
            }
        });

        View cnButton = view.findViewById(R.id.Button03);
        cnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog also fires the cancel listener set below, which repeats
                // the flag and request cancellation.
                _builder.cancel();
                iscancel = true;
                if(client!= null)
                    client.cancelAllRequests(true);
            }
        });

        _builder = new Dialog(context, R.style.dialog);
        _builder.setContentView(view);
        _builder.show();
        // isCanCancel controls only back-key cancelling; touching outside never cancels.
        _builder.setCancelable(isCanCancel);
        _builder.setCanceledOnTouchOutside(false);

        _builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                iscancel = true;
                if(client != null) client.cancelAllRequests(true);
            }});
    }

    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // The full bar width in pixels, read once per download; onProgress sets the inner bar
            // to the downloaded fraction of it.
            final int outW = outerLayout.getWidth();
            final String urlString = msg.obj.toString();
            // The binary handler accepts only these content types, and a response of any other
            // type ends in onFailure.
            final String[] allowedContentTypes = new String[] { "application/octet-stream", "application/vnd.android.package-archive" };
            client = new AsyncHttpClient();
            client.get(urlString, new BinaryHttpResponseHandler(allowedContentTypes) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // The dialog closes whether or not the data is used.
                    _builder.cancel();
                    if(iscancel) iscancel = false;
                    else {
                        String tempPath = MainActivity.contentPathString+"/BrabeViaPrinter/BrabeViaPrinter.apk";

                        // try-with-resources closes the stream on both the success path and the
                        // failure path.
                        try (FileOutputStream out = new FileOutputStream(tempPath)) {
                            out.write(binaryData);
                            out.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partly written package is not offered to the installer.
                            new File(tempPath).delete();
                        }

                        File file = new File(tempPath);
                        // A failed write deletes the file, so this check skips installing in that
                        // case.
                        if (file.exists()) {
                            String updatepath = MainActivity.contentPathString + "/BrabeViaPrinter/update.txt";
                            File fileupdate = new File(updatepath);
                            // update.txt is recreated empty, replacing any earlier copy, before
                            // the installer is launched.
                            if(fileupdate.exists()){
                                fileupdate.delete();
                            }
                            try {
                                fileupdate.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent();
                            // NEW_TASK is needed when the context is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);
                            String path = Environment.getExternalStorageDirectory().toString();
                            path = context.getExternalFilesDir(null).toString();
                            Uri apkuri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                apkuri = FileProvider.getUriForFile(context, "com.brabevia.fileprovider", file);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                apkuri = Uri.fromFile(file);
                            }
                            intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
                            context.startActivity(intent);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // A failure also clears the cancel flag, and the toast appends the HTTP status
                    // code to the failure text.
                    iscancel = false;
                    _builder.cancel();

                    Toast.makeText(context, context.getString(R.string.Download_failed)+String.valueOf(statusCode), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Example: 2,621,440 of 10,485,760 bytes gives p = 0.25, so on a 400 px outer
                    // bar the inner bar becomes 100 px, with "25%" and "2.50 MB / 10.00 MB" shown.
                    float p = (float) bytesWritten / (float) totalSize;
                    final float innerW = p * outW;
                    progressTextView.setText((int)(100*p)+"%");
                    DecimalFormat df  = new DecimalFormat("0.00");
                    float total = (float)totalSize/1024/1024;
                    float pross = (float)bytesWritten/1024/1024;
                    progressTextView2.setText(df.format(pross)+" MB / "+df.format(total)+" MB");
                    ViewGroup.LayoutParams layoutParams = innerLayout.getLayoutParams();
                    layoutParams.width = (int)innerW;
                    innerLayout.setLayoutParams(layoutParams);
                }
            });
        }
    };

    public void updateMessage(String msg)
    {
        if (_builder == null) return;
    }

    // Does nothing when no dialog is open; clearing the field means the next Show builds a fresh
    // dialog.
    public void Hide()
    {
        if (_builder != null) {
            _builder.dismiss();
            _builder = null;
        }
    }
}
