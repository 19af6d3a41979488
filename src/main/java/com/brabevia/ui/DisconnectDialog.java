/*
 * Asks the user to confirm ending the current printer connection and, on confirmation, tears it
 * down according to mainheader.mConnectType. Bluetooth printers whose stored type name begins with
 * "t10" or "d20" are disconnected through the IDzPrinter singleton, while others go through the
 * static PrinterInstance state, which is cleared. The handler given to show is kept in a static
 * field and told when a Bluetooth disconnect finishes. The Wi-Fi route only closes the PrintSDK
 * printer.
 */
package com.brabevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.android.generalprint.print.PrintSDK;
import com.dothantech.printer.IDzPrinter;
import com.brabevia.core.KMPrinter;
import com.brabevia.kmprinter.Global;
import com.brabevia.kmprinter.R;
import com.printer.sdk.PrinterInstance;

public class DisconnectDialog {
    private static Dialog mDialog;
    /**
     * Replaced on each show call and may be null, in which case no notification is sent.
     */
    static Handler _handler;
    public static void show(Context context, Handler callhandler){
        _handler = callhandler;
        initDialog(context);
        mDialog.show();
    }

    public static void hide(){
        mDialog.dismiss();
    }

    private static void initDialog(final Context context){
        AlertDialog.Builder disBuilder = new AlertDialog.Builder(context);
        View disInflate = LayoutInflater.from(context).inflate(R.layout.dialog_disconnect, null);
        Button cancel = (Button) disInflate.findViewById(R.id.dialog_disconnect_cancel);
        Button disconnect = (Button) disInflate.findViewById(R.id.dialog_disconnect_disconnect);
        disBuilder.setView(disInflate);
        mDialog = disBuilder.create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainheader.mConnectType == mainheader.BLUETOOTH_TYPE){
                    String printName = Global.gloablOther().printtype;
                    // The prefix test lowercases first, so a stored type such as "D20X" also takes
                    // this route.
                    if(printName.toLowerCase().startsWith("t10") || printName.toLowerCase().startsWith("d20")){
                        IDzPrinter.Factory.getInstance().disconnect();
                        // This branch sends a message with no obj, while the other branch attaches
                        // a Bundle, so the receiver can tell the two apart by msg.obj.
                        if(_handler != null)_handler.sendMessage(new Message());
                    }else{
                        KMPrinter.Printing = false;
                        PrinterInstance.receiveCallHandler = null;
                        if(PrinterInstance.mPrinter != null) {
                            // The device is closed only while a printer object exists; afterwards
                            // the connect type is set to 0 and the printer reference nulled.
                            PrinterInstance.getConnectDevice().close();
                        }
                        mainheader.setConnectType(0);
                        PrinterInstance.mPrinter = null;
                        if(_handler != null){
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            // Read before printinfo is cleared below, so the message carries the
                            // address that was just disconnected.
                            bundle.putString("address",Global.gloablOther().printinfo[1]);
                            msg.obj = bundle;
                            _handler.sendMessage(msg);
                        }
                    }
                    // Both Bluetooth branches reach this point and forget the stored name and
                    // address slots.
                    Global.gloablOther().printinfo[0]="";
                    Global.gloablOther().printinfo[1]="";
                }
                if(mainheader.mConnectType == mainheader.WIFI_TYPE){
                    // The Wi-Fi route neither notifies the handler nor clears printinfo.
                    PrintSDK.getInstance().closePrinter();
                }
                hide();
            }
        });
    }
}
