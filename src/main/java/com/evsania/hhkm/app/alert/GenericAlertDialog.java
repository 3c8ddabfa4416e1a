package com.evsania.hhkm.app.alert;

import android.app.AlertDialog;
import android.content.Context;

import com.evsania.hhkm.app.R;

/**
 * A message with a title and an OK button that only closes it.
 */
public class GenericAlertDialog {

    public void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }
}
