package com.brabevia.kmprinter;

import android.app.Activity;

public class PrintSettingMoreActivity extends Activity {
}
