/*
 * Stand-in for BackgroundLibrary's BLButton (com.noober.background.view, not served on Maven
 * Central): a button whose background the library builds from bl_* layout attributes. The
 * stand-in is a plain button that takes its background from android:background.
 */
package com.noober.background.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class BLButton extends AppCompatButton {
    public BLButton(Context context) {
        super(context);
    }

    public BLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BLButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
