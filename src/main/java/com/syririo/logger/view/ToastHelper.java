/*
 * Creates a toast with the given text and duration and sets a red background on its view; the
 * toast is returned unshown, so callers must call show().
 */
package com.syririo.logger.view;

import android.content.Context;
import android.widget.Toast;

import com.syririo.logger.R;

public class ToastHelper {
    public static Toast makeToast(final Context context, final String text, final int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.getView().setBackgroundResource(R.drawable.background_red);
        return toast;
    }
}
