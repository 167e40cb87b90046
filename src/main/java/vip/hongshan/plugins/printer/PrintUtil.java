/*
 * Sends text to a Bluetooth printer and reports progress on screen. printDo encodes the text as
 * UTF-8 and hands it, with printer.PRINTER_ADDRESS, to a printer.printTask. It also posts messages
 * to a Handler that shows a loading dialog first, then hides it, toasts the task's result string
 * and may finish the activity. The activity field is shared by printDo and the handler, so each
 * call changes the activity that later toasts use. checkPermission is a separate static helper
 * that asks for the Bluetooth-related runtime permission before a scan.
 */
package vip.hongshan.plugins.printer;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.aidcapps.zpltest.printer;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.nio.charset.StandardCharsets;

public class PrintUtil {

    /**
     * Created on the first 1000 message and reused by later prints of this instance, so it stays
     * bound to the activity of that first call.
     */
    private LoadingDialog loadingDialog;
    private Activity activity;

    public void printDo(Activity activity, String printData, UniJSCallback callback) {
        this.activity = activity;
        // Queued before the task starts, so the dialog is shown ahead of the result message, which
        // is posted later to the same queue.
        handler.sendEmptyMessage(1000);
        byte[] send = printData.getBytes(StandardCharsets.UTF_8);
        // PRINTER_ADDRESS is read at this point, so callers must set it on printer before calling
        // printDo; both callers set it just beforehand.
        printer.printTask printTask = new printer.printTask(send, printer.PRINTER_ADDRESS) {
            @Override
            public void onPreExecute() {
                Log.d("printTask", "onPreExecute");
            }

            @Override
            public void onPostExecute(String posted) {
                Log.d("printTask", "onPostExecute: " + posted);
                // With a JS callback the result goes back as code 200 and message 2001 keeps the
                // activity open. Without one, message 2000 finishes the printer list screen; any
                // other caller's activity stays open (2001).
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("code", 200);
                    object.put("msg", "打印完毕");
                    callback.invoke(object);
                    // msg.obj carries the task's result string so the handler can toast it.
                    handler.obtainMessage(2001, posted).sendToTarget();
                } else {
                    handler.obtainMessage(activity instanceof PrinterListActivity ? 2000 : 2001, posted).sendToTarget();
                }
            }
        };
        printTask.execute();
    }

    // 1000: show the loading dialog; 2000/2001: hide it and toast the result (2000 also closes the activity)
    private Handler handler = new Handler(new Handler.Callback() {
        // The Handler has no explicit Looper, so this runs on the looper of the thread that built
        // this PrintUtil. Exceptions are only logged. Returning false lets Handler's own
        // handleMessage run too, and this plain Handler does not override it.
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (msg.what == 1000) {
                    if (loadingDialog == null) {
                        loadingDialog = LoadingDialog.createDialog(activity);
                    }
                    // This guard stops a second show call when two prints overlap on the same
                    // instance.
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                } else if (msg.what == 2000 || msg.what == 2001) {
                    // The dialog may already be gone, for example after the user cancels it with
                    // back, which createDialog allows.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        // Concatenating with "" turns any non-null result object into its string
                        // form.
                        Toast.makeText(activity, msg.obj + "", Toast.LENGTH_SHORT).show();
                    }
                    if (msg.what == 2000) {
                        activity.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    });

    /**
     * Returns true only when the permission is already granted: BLUETOOTH_CONNECT on API 31 (S)
     * and later, and coarse location before that. Otherwise it shows a prompt whose confirm button
     * requests that same permission with requestCode.
     */
    public static boolean checkPermission(Activity activity, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage("使用蓝牙打印功能，请授予相关的权限");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The result is delivered to this activity's
                            // onRequestPermissionsResult with requestCode, so the caller must
                            // retry there.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, requestCode);
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

            // Returns false at once, while the prompt is still open and before the user has
            // answered.
            return false;
        } else {
            return true;
        }
    }
}
