/*
 * Checks PrinterInterface and PrinterListActivity against the reply codes, toasts and dialogs a
 * page would see. Each test starts from setUp: permission granted, adapter on, one printer and one
 * phone bonded, AsyncTask work run inline, and a module bound to a fresh Activity. replies
 * collects callback payloads in arrival order. Print results reach the page only after idle()
 * drains the main looper, so checks on the second reply, the printed bytes or the toast come after
 * an idle call.
 */
package vip.hongshan.plugins.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private static final String LABEL = "^XA^FDLabel 标签^FS^XZ";
    /**
     * Without NO_WRAP the encoded string ends in a line break. The printDirect test still expects
     * exactly LABEL, so the module must decode through it.
     */
    private static final String DATA = Base64.encodeToString(LABEL.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE);

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * This set is handed to the adapter in setUp. listScreenRefreshesAndGoesUp relies on a later
     * pair call showing up on refresh.
     */
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private final List<JSONObject> replies = new ArrayList<>();
    private Activity page;
    private PrinterInterface module;

    @Before
    public void setUp() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        pair(MAC, "P1", BluetoothClass.Device.Major.IMAGING);
        pair("11:22:33:44:55:66", "Phone", BluetoothClass.Device.Major.PHONE);
        shadowAdapter.setBondedDevices(paired);
        // The task's background work runs at once, its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new PrinterInterface();
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    private void pair(String mac, String name, int majorClass) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        paired.add(device);
    }

    /**
     * A null printData is stored as a null value, which printDirectRefusesEmptyData uses.
     */
    private JSONObject options(String printData) {
        JSONObject options = new JSONObject();
        options.put("printData", printData);
        options.put("PRINTER_ADDRESS", MAC);
        options.put("PRINTER_NAME", "P1");
        return options;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String printed() throws IOException {
        // The shadow socket is shared by every device, so this reads every byte written so far in
        // the test.
        InputStream sink = shadowOf(adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void printDeviceListGivesPairedPrintersOnly() {
        // The phone is bonded too, so the single-entry list shows non-imaging devices are filtered
        // out.
        module.printDeviceList(data -> replies.add((JSONObject) data));
        JSONObject reply = replies.get(0);
        assertEquals(200, reply.getIntValue("code"));
        assertEquals("[{\"PRINTER_ADDRESS\":\"" + MAC + "\",\"PRINTER_NAME\":\"P1\"}]", reply.getJSONArray("list").toJSONString());
    }

    @Test
    public void printDeviceListAnswers401WithoutPermissionAnd402WithBluetoothOff() {
        // Denied permission gives code 401 and also opens the permission prompt.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        module.printDeviceList(data -> replies.add((JSONObject) data));
        assertEquals(401, replies.get(0).getIntValue("code"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With permission restored, only the disabled adapter explains 402.
        shadowOf(adapter).setEnabled(false);
        module.printDeviceList(data -> replies.add((JSONObject) data));
        assertEquals(402, replies.get(1).getIntValue("code"));
    }

    @Test
    public void printDirectSendsDecodedDataThenReports() throws IOException {
        // HostCallback drops everything after a plain invoke. The second reply arriving therefore
        // means the first reply was sent with invokeAndKeepAlive.
        module.printDirect(options(DATA), new HostCallback(data -> replies.add((JSONObject) data)));
        // This reply comes synchronously, before any looper work. The result arrives only after
        // idle().
        assertEquals(402, replies.get(0).getIntValue("code"));
        idle();
        assertEquals("打印完毕", replies.get(1).getString("msg"));
        assertEquals(200, replies.get(1).getIntValue("code"));
        assertEquals(LABEL, printed());
        // Whatever dialog the module showed while printing is dismissed once the print ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printDirectRefusesEmptyData() {
        module.printDirect(options(""), data -> replies.add((JSONObject) data));
        assertEquals(401, replies.get(0).getIntValue("code"));
        // With a null callback an empty-data refusal shows only a toast, so replies stays at the
        // one entry from the previous call.
        module.printDirect(options(null), null);
        assertEquals("打印数据为空", ShadowToast.getTextOfLatestToast());
        assertEquals(1, replies.size());
    }

    @Test
    public void printDirectToastsWhyTheConnectionFailed() throws IOException {
        // a closed socket fails to connect
        adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(null).close();
        module.printDirect(options(DATA), null);
        idle();
        // The text uses the same "打印失败：" plus exception-message form as printTask's failure
        // result.
        assertEquals("打印失败：socket closed", ShadowToast.getTextOfLatestToast());
        // A failed print leaves the calling page open.
        assertFalse(page.isFinishing());
    }

    private ActivityController<PrinterListActivity> openList(String printData) {
        module.print(options(printData));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PrinterListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrinterListActivity.class, intent).setup();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(com.aidcapps.zpltest.R.id.listView);
    }

    @Test
    public void printOpensListWhereTapPrintsAndCloses() throws IOException {
        PrinterListActivity screen = openList(DATA).get();
        ListView list = list(screen);
        // One row, not two, because the phone is filtered out. Each row reads "name\nMAC".
        assertEquals(1, list.getCount());
        assertEquals("P1\n" + MAC, list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(LABEL, printed());
        // A successful tap both prints and finishes the list screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listScreenRefreshesAndGoesUp() {
        PrinterListActivity screen = openList(DATA).get();
        pair("66:55:44:33:22:11", "P2", BluetoothClass.Device.Major.IMAGING);
        ShadowActivity shadowScreen = shadowOf(screen);
        // clickMenuItem returns true only when the screen handled the refresh item.
        assertTrue(shadowScreen.clickMenuItem(com.aidcapps.zpltest.R.id.action_refresh));
        assertEquals(2, list(screen).getCount());
        shadowScreen.clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listScreenToastsBluetoothOffAndEmptyData() throws IOException {
        shadowOf(adapter).setEnabled(false);
        // The screen is opened only to check the toast, so its controller is discarded.
        openList(DATA);
        assertEquals("蓝牙不可用", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        PrinterListActivity screen = openList("").get();
        shadowOf(list(screen)).performItemClick(0);
        idle();
        assertEquals("打印数据为空", ShadowToast.getTextOfLatestToast());
        // Empty data never reaches the socket, and the screen stays open for another choice.
        assertEquals("", printed());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void permissionPromptRequestsAndGrantRescans() {
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        PrinterListActivity screen = openList(DATA).get();
        // While permission is denied the list stays empty.
        assertEquals(0, list(screen).getCount());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The screen asks with request code 10001 for BLUETOOTH_CONNECT alone.
        assertEquals(10001, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The shadow only records the request, so the test delivers the grant itself and expects a
        // rescan that finds the printer.
        screen.onRequestPermissionsResult(10001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list(screen).getCount());
    }

    @Test
    public void permissionPromptCancelAsksNothing() {
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        module.printDeviceList(data -> replies.add((JSONObject) data));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling only dismisses the prompt, so no permission request is recorded on the page.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(page).getLastRequestedPermission());
    }
}
