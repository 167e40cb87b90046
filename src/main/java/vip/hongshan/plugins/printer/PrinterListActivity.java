/*
 * Lists the user's paired imaging-class Bluetooth devices and prints the intent's data on
 * whichever one is tapped. onCreate decodes the URL-safe Base64 extra, binds the list to the
 * static printer.PrintersArrayAdapter and scans once. The refresh menu item and a granted
 * permission result scan again. A tap writes the chosen name and address into printer's static
 * fields and hands the data to PrintUtil. Because no callback is passed, PrintUtil finishes this
 * activity after the result.
 */
package vip.hongshan.plugins.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.aidcapps.zpltest.R;
import com.aidcapps.zpltest.printer;

import java.nio.charset.StandardCharsets;

/**
 * 打印机列表
 */
public class PrinterListActivity extends AppCompatActivity {
    /**
     * Looked up on the first scan that gets past the permission check, then cached.
     */
    private BluetoothAdapter iBluetoothAdapter;
    /**
     * Request code passed to checkPermission; onRequestPermissionsResult rescans only for this
     * code.
     */
    private static final int CODE_BLUETOOTH = 10001;

    private ListView listView;
    /**
     * Guards against re-entering scanForPrinter and is cleared in its finally block.
     */
    private boolean runningAlready = false;
    private String printData = "";
    /**
     * One instance for the whole activity, so every tap reuses the same loading dialog.
     */
    private PrintUtil printUtil = new PrintUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_hongshan_printer_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        printData = getIntent().getStringExtra("printData");
        if (!TextUtils.isEmpty(printData)) {
            // Decoded once with the URL-safe alphabet, like printDirect, so each tap reuses the
            // decoded text.
            printData = new String(Base64.decode(printData, Base64.URL_SAFE), StandardCharsets.UTF_8);
        }
        listView = findViewById(R.id.listView);
        // Replaces the static adapter with one bound to this activity; scanForPrinter fills it
        // through the same static field.
        printer.PrintersArrayAdapter = new ArrayAdapter<String>(this, R.layout.layout_hongshan_printer_list_item);
        listView.setAdapter(printer.PrintersArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                if (TextUtils.isEmpty(printData)) {
                    Toast.makeText(PrinterListActivity.this, "打印数据为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // item text is "name\nMAC"; the MAC address is the last 17 characters
                String info = ((TextView) v).getText().toString();
                String address = info.substring(info.length() - 17);
                // For "Printer\n" followed by a 17-character MAC (25 chars), address is
                // substring(8), and name is "Printer\n" with the newline kept.
                String name = info.substring(0, info.length() - 17);
                printer.PRINTER_ADDRESS = address;
                printer.PRINTER_ID = name;
                // With a null callback and this activity, PrintUtil sends message 2000, which
                // closes the screen after the toast.
                printUtil.printDo(PrinterListActivity.this, printData, null);
            }
        });
        scanForPrinter();
    }

    private void scanForPrinter() {
        if (runningAlready) {
            Toast.makeText(this, "正在刷新蓝牙设备列表", Toast.LENGTH_SHORT).show();
            return;
        } else {
            runningAlready = true;
        }
        try {
            // Cleared before the permission check, so a missing permission leaves the list empty.
            printer.PrintersArrayAdapter.clear();
            if (!PrintUtil.checkPermission(this, CODE_BLUETOOTH)) {
                // Returning inside try still runs the finally block, which resets runningAlready.
                return;
            }
            if (iBluetoothAdapter == null) {
                iBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (iBluetoothAdapter == null || !iBluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "蓝牙不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            for (BluetoothDevice device : iBluetoothAdapter.getBondedDevices()) {
                try {
                    if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        // This "name\nMAC" format is what onItemClick splits using the last 17
                        // characters.
                        printer.PrintersArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "获取蓝牙打印机列表异常：" + e.getClass().getName(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on every exit path, including early returns, so a later refresh is never
            // blocked.
            runningAlready = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The inflated menu provides action_refresh, which triggers a rescan.
        getMenuInflater().inflate(R.menu.menu_hongshan_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_refresh) {
            scanForPrinter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // Rescans only when the first requested permission was granted; a denial leaves the list
        // empty without a message.
        if (requestCode == CODE_BLUETOOTH && grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            scanForPrinter();
        }
    }
}
