/*
 * Groups small UI helpers: building the about and privacy dialogs, drawing a view into a bitmap,
 * encoding bitmaps as PNG bytes, checking storage permission and writing bytes to a file. The byte
 * and file helpers catch their errors and log them instead of throwing. Callers therefore get back
 * whatever was produced, which may be an empty array or a file that was not written.
 */
package com.syririo.logger.data;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syririo.logger.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UiUtils {

    private static final String    logTag = "i";

    public static AlertDialog createAboutDialog(final Activity activity) {
        // Starts from createBaseDialog and then sets the positive button again. A builder keeps
        // only the last positive button, so the base OK button is replaced by the close button.
        AlertDialog.Builder builder = createBaseDialog(activity, activity.getString(R.string.dialog_about, "1.3.1"), R.string.dialog_about_title);
        builder.setIcon(R.mipmap.ic_launcher);
        // The empty listener still closes the dialog, because AlertDialog dismisses itself after a
        // button click.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The privacy dialog is built fresh on each click and shown as a separate dialog once the
        // about dialog has been dismissed by the click.
        builder.setNeutralButton(R.string.dialog_priv_policy_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dialog_priv_policy_title);
                View layout = activity.getLayoutInflater().inflate(R.layout.dialog_html, null);
                TextView tvDialog = layout.findViewById(R.id.tvDialog);
                // LinkMovementMethod makes links in the HTML text respond to taps; without it the
                // links are drawn but do nothing.
                tvDialog.setMovementMethod(LinkMovementMethod.getInstance());
                tvDialog.setClickable(true);
                tvDialog.setText(Html.fromHtml(activity.getString(R.string.privacy_policy)));
                builder.setView(layout);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // empty
                    }
                });
                builder.create().show();
            }
        });
        return builder.create();
    }

    /**
     * Returns the builder rather than a dialog, so callers can add buttons, an icon or a view
     * before calling create().
     */
    public static AlertDialog.Builder createBaseDialog(Activity activity, String message, int titleResId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(message);
        dialog.setTitle(titleResId);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        return dialog;
    }

    /**
     * Returns the PNG bytes, or whatever was written before a failure, which may be an empty
     * array. An OutOfMemoryError raised while scaling or compressing is also caught. The quality
     * value 100 has no effect for PNG, which is lossless.
     */
    public static byte[] bitmapToPng(Bitmap bitmap, int targetWidth, boolean scale) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (scale) {
                int width = targetWidth;
                // Keeps the aspect ratio: the width becomes targetWidth and the height scales
                // to match. For example, a 200x100 source with target width 400 becomes 400x200. The
                // float division avoids truncating to zero.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) ((float) width / bitmap.getWidth() * bitmap.getHeight()), false);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }
            try {
                // Flushing and closing a ByteArrayOutputStream have no effect on its contents, so
                // toByteArray still works after close.
                bos.flush();
            } catch (IOException e) {
                Log.e(logTag, "bmpToPngArray() " + e.getMessage());
            }
            try {
                bos.close();
            } catch (IOException e) {
                Log.e(logTag, "bmpToPngArray() " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(logTag, "bmpToPngArray() " + e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * The view must already be laid out, because Bitmap.createBitmap throws
     * IllegalArgumentException for a width or height of 0. draw() then paints the view and its
     * children onto the new bitmap at the view's current size.
     */
    public static Bitmap viewToBitmap(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Both permissions are requested together, while only the write permission is checked below.
     */
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns true at once when write access is granted. Otherwise it asks through the fragment,
     * so the answer arrives in that fragment's onRequestPermissionsResult with requestCode, and
     * returns false so the caller can wait for it.
     */
    public static boolean checkStoragePermission(Activity activity, Fragment fragment, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(storagePermissions, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Creates or truncates tempFile and writes all of data. Failures are logged and the method
     * returns normally, so the caller cannot tell whether the file was written.
     */
    public static void writeBytesToFile(byte[] data, File tempFile) {
        try {
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            outputStream.write(data);
            outputStream.close();
        } catch (Exception e) {
            Log.e(logTag, "writeFile: nie udało się pisać do pliku tymczasowego");
            e.printStackTrace();
        }
    }
}
