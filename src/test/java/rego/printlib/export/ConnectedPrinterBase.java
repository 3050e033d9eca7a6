/*
 * Gives every test a fresh StandInPrinter and a fresh regoPrinter connected to it as an RG-E80, so
 * the printer's received log starts empty for each test. Subclasses may reassign id, and the
 * teardown closes whatever id then holds before shutting the printer down.
 */
package rego.printlib.export;

import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.util.hex.HexUtil;
import rego.printlib.stubs.StandInPrinter;

/*! Each test with an RG-E80 connected to a stand-in network printer of its own */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedPrinterBase {
    protected StandInPrinter printer;
    protected regoPrinter rego;
    protected int id;

    @Before
    public void connect() throws Exception {
        printer = new StandInPrinter();
        rego = new regoPrinter(RuntimeEnvironment.getApplication());
        id = rego.CON_ConnectDevices("RG-E80", printer.address(), 0);
        assertNotEquals(0, id);
    }

    @After
    public void close() throws Exception {
        rego.CON_CloseDevices(id);
        printer.close();
    }

    /**
     * Uppercase hex of every byte, the form in which all expected strings are written.
     */
    protected static String hex(byte[] bytes) {
        return HexUtil.bytesToHex(bytes, bytes.length);
    }
}
