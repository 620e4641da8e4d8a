/*
 * Shows modal alert dialogs with a title, a message, an OK button and, in one overload, a Cancel
 * button, all built by one private helper. Because setCancelable(false) is set, the back key and
 * outside touches can't close them; only a button can.
 */
package com.tordeza.merchantapp.shang.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class Obj_Dialog {

    /**
     * Adds nothing to DialogInterface.OnClickListener; it just gives the listeners these methods
     * accept their own type.
     */
    public interface BtnOnclickListener extends DialogInterface.OnClickListener {
    }

    public static void showCustomMessageDialog(Context context, String title, String message) {
        // A null OK listener makes the OK button only close the dialog.
        showCustomMessageDialog(context, title, message, null);
    }

    public static void showCustomMessageDialog(Context context, String title, String message, BtnOnclickListener okListener) {
        dialog(context, title, message, okListener).show();
    }

    /** The same with a cancel button; a null cancel listener just closes the dialog. */
    public static void showCustomMessageDialog(Context context, String title, String message, BtnOnclickListener okListener, BtnOnclickListener cancelListener) {
        dialog(context, title, message, okListener).setNegativeButton("Cancel", cancelListener).show();
    }

    private static AlertDialog.Builder dialog(Context context, String title, String message, BtnOnclickListener okListener) {
        // The dialog is built but not shown here; each caller adds its buttons and then calls
        // show.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("OK", okListener);
    }
}
