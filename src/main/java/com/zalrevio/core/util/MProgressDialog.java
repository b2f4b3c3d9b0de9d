/*
 * Shows an indeterminate progress dialog that neither the back key nor an outside touch can
 * dismiss, so the caller must dismiss the returned dialog.
 */
package com.zalrevio.core.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 不可取消的进度对话框
 */
public class MProgressDialog {

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
