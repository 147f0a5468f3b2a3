/*
 * Base fragment that holds the context subclasses store on attach, plus a helper that builds an
 * OK/Cancel alert dialog from string resources.
 */
package com.syririo.logger.edit;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syririo.logger.R;

@SuppressWarnings("WeakerAccess")
class BaseFragment extends Fragment {
    protected Context appContext;

    /**
     * Returns null when the fragment is not attached to an activity. Both buttons have empty
     * listeners, so either one just dismisses the dialog, and the caller still has to show the
     * builder's dialog.
     */
    AlertDialog.Builder createDialog(@StringRes int message, @StringRes int title) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = null;
        if (activity != null) {
            builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }
        return builder;
    }
}
