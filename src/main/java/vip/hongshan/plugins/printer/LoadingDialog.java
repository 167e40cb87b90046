/*
 * Builds a spinner progress dialog with the fixed message "Loading..." that the back button can
 * cancel but an outside touch cannot. Each createDialog call also stores the new dialog in a
 * static field, replacing the previous one.
 */
package vip.hongshan.plugins.printer;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {
    private static LoadingDialog progressDialog;

    public LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog createDialog(Context context) {
        progressDialog = new LoadingDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading...");

        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
