/*
 * Connects one regoPrinter over Bluetooth and over USB under Robolectric, using shadowed adapters,
 * devices, sockets and the USB manager, then checks the exact bytes each link carries. The
 * Bluetooth test reads what the library writes from the socket's shadow output sink and feeds the
 * printer's answers through the shadow input feeder. The USB test uses reflection on the library's
 * private fields to reach the UsbDeviceConnection it opened, then reads that connection's outgoing
 * stream. Both tests share the regoPrinter built from the Robolectric application context.
 */
package rego.printlib.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import lib.util.hex.HexUtil;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUsbTest {
    /**
     * The bytes printPage produces for a page of height 0: the opening pair, three fed lines as
     * 1B6403, and the closing 0C. Its hex length halved, 14 / 2 = 7, is the byte count read back.
     */
    private static final String PAGE = "1B53" + "1B6403" + "0C";

    private final Context context = RuntimeEnvironment.getApplication();
    private final regoPrinter rego = new regoPrinter(context);

    @Test
    public void bluetoothPrinterIsFoundAmongTheBondedByNameOrAddress() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("MPT-II printer");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        // Created before connecting so that the assertions can read this socket's shadow streams,
        // through which the library's connection is expected to write.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        // Each bonded device is listed as name, comma, address, semicolon.
        assertEquals(Arrays.asList("MPT-II printer,00:11:22:33:44:55;"), rego.CON_GetWirelessDevices(0));
        // No bonded device is named "another printer", so the connect returns 0.
        assertEquals(0, rego.CON_ConnectDevices("MPT-II", "another printer", 0));
        assertEquals(0, rego.CON_ConnectDevices("RG-E112", "MPT-II printer", 0));   // no bluetooth

        // The name matches even though its case differs; a non-zero id means the connection is
        // open.
        int id = rego.CON_ConnectDevices("MPT-II", "mpt-ii PRINTER", 0);
        assertNotEquals(0, id);
        printPage(id);
        assertEquals(PAGE, read(shadowOf(socket).getOutputStreamSink(), PAGE.length() / 2));

        // One byte is queued as the printer's answer. The status query sends three bytes, 10 04
        // 01, and returns 0 after reading that answer.
        shadowOf(socket).getInputStreamFeeder().write(0x12);
        assertEquals(0, rego.CON_QueryStatus(id));
        assertEquals("100401", read(shadowOf(socket).getOutputStreamSink(), 3));

        // The same device can also be reached by its address, which gives a second id.
        int byAddress = rego.CON_ConnectDevices("RG-E80", "00:11:22:33:44:55", 0);
        assertNotEquals(0, byAddress);
        // Closing returns 1 and the socket reports itself disconnected, even while the connection
        // opened by address still holds an id.
        assertEquals(1, rego.CON_CloseDevices(id));
        assertFalse(socket.isConnected());
    }

    @Test
    public void usbPrinterIsTheFirstSupportedDeviceWithPermission() throws Exception {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        assertEquals(0, rego.CON_ConnectDevices("RG-E80", "usb", 0));     // nothing attached

        // One bulk IN endpoint (0x81) and one bulk OUT endpoint (0x01) sit on a printer-class
        // interface; both devices below share this configuration.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[] { printerInterface });
        // Supplies the serial number that the UsbDevice builder requires.
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        };
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "other", "other",
                "1.0", new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(serial);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0483, 0x5720, 0, 0, 0, "rego", "printer",
                "1.0", new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(serial);
        shadowOf(manager).addOrUpdateUsbDevice(other, true);
        // The second argument is the permission flag, so the connect on the next line fails while
        // this device lacks permission.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        assertEquals(0, rego.CON_ConnectDevices("RG-E80", "usb", 0));     // no permission
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        assertEquals(0, rego.CON_ConnectDevices("EPT-561", "usb", 0));    // no usb

        int id = rego.CON_ConnectDevices("RG-E80", "usb", 0);
        assertNotEquals(0, id);
        rego.CON_PageStart(id, false, 72, 0);
        byte[] text = new byte[120];
        Arrays.fill(text, (byte) 'x');
        rego.ASCII_PrintString(id, 0, 0, 0, 0, new String(text, "US-ASCII"), "gb2312");
        assertEquals(1, rego.CON_PageEnd(id, 0));
        // the connection that UsbChannel opened, of the only printer connected
        Object printer = ((List<?>) field(field(rego, "mPrinterAdapter"), "devices")).get(0);
        UsbDeviceConnection connection = (UsbDeviceConnection) field(field(printer, "transport"), "connection");
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        // 134 bytes are expected: 2 opening bytes, 11 bytes of position and size settings, the 120
        // text bytes, and the closing 0C.
        assertEquals("1B53" + "1B2400001D2400001D2100" + HexUtil.bytesToHex(text, 120) + "0C", read(sent, 134));

        assertEquals(1, rego.CON_CloseDevices(id));
        // After the close, reading the outgoing stream throws, which shows the connection was
        // released.
        assertThrows(IOException.class, sent::read);     // released
    }

    /**
     * Sends a page of height 0 with three fed lines, matching PAGE.
     */
    private void printPage(int id) {
        rego.CON_PageStart(id, false, 72, 0);
        rego.ASCII_CtrlFeedLines(id, 3);
        assertEquals(1, rego.CON_PageEnd(id, 0));
    }

    /**
     * Blocks until exactly count bytes arrive, or throws at the end of the stream, and returns
     * them as uppercase hex.
     */
    private static String read(InputStream in, int count) throws Exception {
        byte[] bytes = new byte[count];
        new DataInputStream(in).readFully(bytes);
        return HexUtil.bytesToHex(bytes, count);
    }

    /**
     * Searches only the fields declared on the object's own class, not inherited ones, and makes
     * private fields readable.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
