package com.brabevia.kmprinter;

import android.app.Activity;

public class PrintViewActvity extends Activity {
}
