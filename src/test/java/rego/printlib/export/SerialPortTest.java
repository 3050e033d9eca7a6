/*
 * Runs a page over a real serial line by starting socat with two linked pseudo-terminals. The
 * library opens the first terminal, and the test reads the printed bytes from the second. Connects
 * fail for a model without serial and for a path that is not a terminal. socat is killed at the
 * end even if an assertion fails.
 */
package rego.printlib.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.util.hex.HexUtil;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    @Test
    public void pageGoesThroughAPseudoTerminalPair() throws Exception {
        // socat links two pseudo-terminals: the printer's port and the printer's end
        Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
                .redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
            List<String> ptys = new ArrayList<>();
            Pattern pty = Pattern.compile("PTY is (\\S+)");
            // Reads log lines until both pty names have been found, in the order socat reports
            // them.
            while (ptys.size() < 2) {
                Matcher found = pty.matcher(log.readLine());
                if (found.find())
                    ptys.add(found.group(1));
            }
            regoPrinter rego = new regoPrinter(RuntimeEnvironment.getApplication());
            assertEquals(0, rego.CON_ConnectDevices("MPT-II", ptys.get(0) + ":9600", 0));   // no serial
            assertEquals(0, rego.CON_ConnectDevices("RG-E80", "/dev/null:9600", 0));        // no terminal

            // The address is the device path, a colon, then the baud rate.
            int id = rego.CON_ConnectDevices("RG-E80", ptys.get(0) + ":115200", 0);
            assertNotEquals(0, id);
            rego.CON_PageStart(id, false, 72, 0);
            rego.ASCII_PrintString(id, 0, 0, 0, 0, "serial", "gb2312");
            assertEquals(1, rego.CON_PageEnd(id, 0));
            // The page is 20 bytes: 2 opening bytes, 11 bytes of settings, 6 for "serial", and 1
            // closing byte.
            byte[] page = new byte[20];
            try (FileInputStream printer = new FileInputStream(ptys.get(1))) {
                new DataInputStream(printer).readFully(page);
            }
            assertEquals("1B53" + "1B2400001D2400001D2100" + "73657269616C" + "0C", HexUtil.bytesToHex(page, 20));
            assertEquals(1, rego.CON_CloseDevices(id));
        } finally {
            socat.destroy();
        }
    }
}
