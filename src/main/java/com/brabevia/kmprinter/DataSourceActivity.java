package com.brabevia.kmprinter;

import android.app.Activity;

public class DataSourceActivity extends Activity {
}
