/*
 * Exposes three methods to uni-app JavaScript, each running on the UI thread with the page's
 * context cast to Activity. print opens PrinterListActivity with the still-encoded data so the
 * user can pick a printer. printDeviceList answers with the paired imaging-class Bluetooth
 * devices. printDirect sets the target on printer's static fields, decodes the data and prints
 * through a new PrintUtil with no picker. Results go back as JSON objects holding a numeric code
 * and a msg.
 */
package vip.hongshan.plugins.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.aidcapps.zpltest.printer;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;

public class PrinterInterface extends UniModule {
    /**
     * options  是web传来的参数
     */
    @UniJSMethod(uiThread = true)
    public void print(JSONObject options) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        try {
            // The data is forwarded still Base64-encoded, because PrinterListActivity decodes it.
            // A missing key gives null, which that screen treats as empty and refuses to print.
            String printData = options.getString("printData");
            Intent intent = new Intent(activity, PrinterListActivity.class);
            intent.putExtra("printData", printData);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "打印异常：" + e.getClass().getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used as the request code for checkPermission. It has the same value as PrinterListActivity's
     * CODE_BLUETOOTH.
     */
    private static final int PERMISSION_REQUEST_CODE = 10001;

    /**
     * 获取打印机列表
     */
    @UniJSMethod(uiThread = true)
    public void printDeviceList(UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        try {
            // Code 401 is sent while the permission prompt may still be open, so the JS side has
            // to call again after the user grants access.
            if (!PrintUtil.checkPermission(activity, PERMISSION_REQUEST_CODE)) {
                JSONObject msgObj = new JSONObject();
                msgObj.put("code", 401);
                msgObj.put("msg", "没有权限");
                callback.invoke(msgObj);
                return;
            }
            // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as
            // 402 along with the disabled case.
            BluetoothAdapter iBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (iBluetoothAdapter == null || !iBluetoothAdapter.isEnabled()) {
                JSONObject msgObj = new JSONObject();
                msgObj.put("code", 402);
                msgObj.put("msg", "蓝牙不可用");
                callback.invoke(msgObj);
                return;
            }
            JSONArray jsonArray = new JSONArray();
            // Only devices that are already paired are listed; no discovery is started.
            for (BluetoothDevice device : iBluetoothAdapter.getBondedDevices()) {
                try {
                    // Only the major class IMAGING is kept. A device whose class lookup throws is
                    // logged and skipped, so one bad entry does not drop the rest.
                    if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        JSONObject itemObj = new JSONObject();
                        itemObj.put("PRINTER_ADDRESS", device.getAddress());
                        itemObj.put("PRINTER_NAME", device.getName());
                        jsonArray.add(itemObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject msgObj = new JSONObject();
            msgObj.put("code", 200);
            msgObj.put("msg", "查询成功");
            // The list may be empty and still carry code 200.
            msgObj.put("list", jsonArray);
            callback.invoke(msgObj);
        } catch (Exception e) {
            // Failures reaching this point are only logged, and the callback is not invoked.
            e.printStackTrace();
        }
    }

    /**
     * 直接打印
     * PRINTER_ADDRESS：设备MAC
     * PRINTER_NAME：设备名称
     */
    @UniJSMethod(uiThread = true)
    public void printDirect(JSONObject options, UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        try {
            String printData = options.getString("printData");
            // TextUtils.isEmpty covers both a missing key (null) and an empty string.
            if (TextUtils.isEmpty(printData)) {
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("code", 401);
                    object.put("msg", "打印数据为空");
                    callback.invoke(object);
                } else {
                    Toast.makeText(activity, "打印数据为空", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // These static fields are shared with PrinterListActivity, so the most recent caller
            // chooses the printer that printDo sends to. A missing key leaves them null.
            printer.PRINTER_ADDRESS = options.getString("PRINTER_ADDRESS");
            printer.PRINTER_ID = options.getString("PRINTER_NAME");
            // Emptiness is checked before decoding, so data that decodes to nothing is still sent.
            // Invalid Base64 throws and ends in the catch, which answers code 500.
            printData = new String(Base64.decode(printData, Base64.URL_SAFE), StandardCharsets.UTF_8);
            // A new PrintUtil per call gives each direct print its own Handler and loading dialog.
            PrintUtil printUtil = new PrintUtil();
            // printDo returns once the task is started; completion arrives later through the
            // handler.
            printUtil.printDo(activity, printData, callback);
            // Code 402 means something different from its use in printDeviceList: here it means
            // printing has started. It is sent right after queuing and keeps the callback alive,
            // so the same callback later also gets code 200 on completion.
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 402);
                object.put("msg", "开始打印");
                callback.invokeAndKeepAlive(object);
            } else {
                Toast.makeText(activity, "开始打印", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Without a callback, a failure is only logged and nothing is shown to the user.
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 500);
                object.put("msg", "打印异常：" + e.getClass().getName());
                callback.invoke(object);
            }
        }
    }
}
