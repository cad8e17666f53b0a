// Stand-in for the printer maker's SDK (com.posbank.printer) and for the printer itself,
// which are not to be had here: it logs each print and cut instead of sending them to paper.
package com.posbank.printer;

import android.graphics.Bitmap;
import android.util.Log;

public class Printer {
    private static final String TAG = "Printer";
    private final String model;

    Printer(PrinterDevice device) {
        model = device.getModel();
    }

    public void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean dither) {
        Log.i(TAG, model + " printBitmap " + bitmap.getWidth() + " x " + bitmap.getHeight()
                + " alignment=" + alignment + " width=" + width + " level=" + level + " dither=" + dither);
    }

    public void cutPaper(int mode) {
        Log.i(TAG, model + " cutPaper " + mode);
    }
}
