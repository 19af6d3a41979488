/*
 * Handles the "NFC_DESCOVERED" broadcast by connecting the IDzPrinter singleton to the address in
 * the intent's "address" extra, showing the loading dialog meanwhile.
 */
package com.brabevia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dothantech.printer.IDzPrinter;
import com.brabevia.kmprinter.R;

public class NFCReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("NFC_DESCOVERED")){
            IDzPrinter printer = IDzPrinter.Factory.getInstance();
            // only connect when no printer is connected yet
            if(printer.getPrinterState() != IDzPrinter.PrinterState.Disconnected){
                return;
            }
            String deviceAddress = intent.getStringExtra("address");
            // No cancel link or handler is passed, but the back key can still dismiss the dialog.
            MyDialog.Show(context.getString(R.string.connect_devices), context, true, false,null);
            printer.connect(new IDzPrinter.PrinterAddress(deviceAddress));
        }
    }
}
