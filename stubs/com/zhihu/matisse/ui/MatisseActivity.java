/*
 * Plain stand-in for Matisse's gallery picker screen (see Matisse.java). It lists nothing: leaving
 * it gives RESULT_CANCELED, as closing the real picker does.
 */
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MatisseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Galeria");
        setContentView(text);
    }
}
