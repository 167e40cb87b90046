/*
 * Drives PrinterInterface end to end under Robolectric and prints what happens instead of
 * asserting. The steps share state: ShadowToast's count grows over the whole run, so each
 * awaitToast is given the number of toasts already seen. The shadow socket keeps every byte
 * written to it, so received drains it and drops it after each print. Permission, adapter and
 * bonded devices are set up before the module gets its page.
 */
package vip.hongshan.plugins.printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import com.aidcapps.zpltest.R;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README: mvn -q test -Dtest=PrinterExample). It does the uni-app host's part and no
 * more: Android (Robolectric) with a page, a paired label printer and a paired phone; the module
 * handed its page as the runtime does; then printDeviceList, printDirect and print called as a
 * page's JS would. It prints each callback, each toast and the bytes that reached the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        // The phone is paired with a non-imaging class, so the output shows whether the module's
        // list leaves it out.
        paired.add(pair(adapter, MAC, "Label printer", BluetoothClass.Device.Major.IMAGING));
        paired.add(pair(adapter, "11:22:33:44:55:66", "Phone", BluetoothClass.Device.Major.PHONE));
        shadowOf(adapter).setBondedDevices(paired);

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterInterface module = new PrinterInterface();
        // Without this page the module has no Context to check permissions with, show toasts from
        // or start activities from.
        module.mUniSDKInstance = new UniSDKInstance(page);

        System.out.println("== printDeviceList");
        module.printDeviceList(jsCallback());

        String label = "^XA^FO20,20^A0N,30,30^FDHello 你好^FS^XZ";
        JSONObject options = new JSONObject();
        options.put("PRINTER_ADDRESS", MAC);
        options.put("PRINTER_NAME", "Label printer");
        // The label holds non-ASCII text, so it is sent as UTF-8 bytes. NO_WRAP keeps the Base64
        // string on one line.
        options.put("printData", Base64.encodeToString(label.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP));
        System.out.println("== printDirect " + options);
        module.printDirect(options, jsCallback());
        // Blocks until the first toast, the print result, has been posted on the main looper.
        awaitToast(0);
        System.out.println("printer received: " + received(adapter));

        System.out.println("== printDirect without a callback");
        // A null callback exercises the path where the result is reported only by toast.
        module.printDirect(options, null);
        awaitToast(2);
        System.out.println("printer received: " + received(adapter));
        // Shows whether printDirect finished the calling page.
        System.out.println("page closed: " + page.isFinishing());

        System.out.println("== print " + options);
        module.print(options);
        // Robolectric records the started intent instead of launching it, so the list screen is
        // built from that intent here.
        Intent intent = shadowOf(page).getNextStartedActivity();
        PrinterListActivity screen = Robolectric.buildActivity(PrinterListActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Items hold a name and a MAC split by a newline, escaped so each prints on one line.
            System.out.println("list screen item: " + list.getItemAtPosition(i).toString().replace("\n", "\\n"));
        }
        System.out.println("tap item 0");
        shadowOf(list).performItemClick(0);
        awaitToast(3);
        System.out.println("printer received: " + received(adapter));
        System.out.println("list screen closed: " + screen.isFinishing());
    }

    /** A JS callback as the host gives one, one per call, that prints what reaches the page. */
    private static UniJSCallback jsCallback() {
        return new HostCallback(data -> System.out.println("callback: " + JSON.toJSONString(data)));
    }

    private static BluetoothDevice pair(BluetoothAdapter adapter, String mac, String name, int majorClass) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        return device;
    }

    /** The print task runs on AsyncTask's thread; its result comes back on the main looper. */
    private static void awaitToast(int shown) throws InterruptedException {
        // For example, with shown = 2 this waits for the third toast. It gives up after 500 rounds
        // of 10 ms, about 5 s, and then prints whatever toast came last, possibly an older one.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() <= shown; i++) {
            Thread.sleep(10);
            // Runs the posted onPostExecute, which shows the toast this loop waits for.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * What the printer got on the socket that the task used. Robolectric hands out one socket for
     * all devices, so it is dropped afterwards: the next connection gets a new one, as on a phone.
     */
    private static String received(BluetoothAdapter adapter) throws IOException {
        // Any device and any UUID return the same shadow socket, so its sink holds whatever the
        // print task wrote.
        InputStream printer = shadowOf(adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        // Reads only what is already buffered, which is the whole print because the task finished
        // before its toast appeared.
        byte[] bytes = new byte[printer.available()];
        printer.read(bytes);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
