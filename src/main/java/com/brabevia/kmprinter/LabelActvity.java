package com.brabevia.kmprinter;

import android.app.Activity;

public class LabelActvity extends Activity {
}
