/*
 * Robolectric tests of Fptr10Helper, which reaches the driver through numeric parameter ids and
 * driver method names passed as strings. A helper is created from a JSON settings string, with ""
 * for the defaults, and libfptr_open has to succeed before calls that talk to the register. Inputs
 * are set by id before a call and outputs are read by id after it. Standard output is captured so
 * printed receipts and log lines can be matched.
 */
package org.valnonix.posclient.atolkkt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.obvonex.drivers10.fptr.BuildConfig;

/** The POS client's jobs through Fptr10Helper: parameters by id and driver methods by name. */
@RunWith(RobolectricTestRunner.class)
public class Fptr10HelperTest {
    /**
     * Port 2 with address and port, against the default Port "1" that empty options give.
     */
    private static final String TCP = "{\"Port\": 2, \"IPAddress\": \"127.0.0.1\", \"IPPort\": 5555}";
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test-class instance for each test, so every test gets its own helper and
     * driver.
     */
    private final Fptr10Helper helper = new Fptr10Helper();

    @Before
    public void setUp() throws Exception {
        System.setOut(new PrintStream(printed, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    @Test
    public void createsAndDestroysDriverWithOrWithoutOptions() {
        // Creating with "" keeps the default settings and leaves the connection closed.
        assertEquals(0, helper.create(context, ""));
        assertFalse(helper.isOpened());
        assertEquals(BuildConfig.VERSION_NAME, helper.getVersionString());
        assertEquals("1", helper.getSetting("Port"));

        // create can be called again on the same helper; the new settings take the place of the
        // old ones.
        assertEquals(0, helper.create(context, TCP));
        assertEquals("2", helper.getSetting("Port"));
        assertEquals(0, helper.call("libfptr_open"));
        assertTrue(helper.isOpened());
        helper.destroy();
        assertFalse(helper.isOpened());
    }

    @Test
    public void setsAndReadsParametersById() throws Exception {
        helper.create(context, TCP);
        helper.call("libfptr_open");

        helper.setParamInt(65587, 0);
        assertEquals(0, helper.call("libfptr_query_data"));
        assertEquals(500, helper.getParamInt(65544));
        assertTrue(helper.getParamBool(65591));
        assertFalse(helper.getParamStr(65603).isEmpty());

        // The same id is an input before libfptr_cash_income and an output after the later query,
        // read back within 0.001.
        helper.setParamDouble(65613, 120.5);
        assertEquals(0, helper.call("libfptr_cash_income"));
        helper.setParamInt(65587, 1);
        helper.call("libfptr_query_data");
        assertEquals(120.5, helper.getParamDouble(65613), 0.001);

        helper.setParamInt(65587, 13);
        helper.call("libfptr_query_data");
        String now = helper.getParamDateTime(65590);
        // Date-times come back as yyyy-MM-ddTHH:mm:ssZ strings.
        assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // the register's clock read back as a date-time string goes in again
        helper.setParamInt(65622, 16);
        helper.setParamDateTime(65590, now);
        assertEquals(0, helper.call("libfptr_fn_query_data"));
        assertTrue(helper.getParamInt(65817) > 1000);

        // 0x99 0x04 is 1177 as a two-byte little-endian tag, followed by length 2 in the same form
        // and then the ASCII bytes of "12".
        helper.setParamStr(1177, "12");
        helper.setParamByteArray(65624, new byte[]{1});
        assertEquals(0, helper.call("libfptr_util_form_tlv"));
        assertArrayEquals(new byte[]{(byte) 0x99, 0x04, 0x02, 0x00, '1', '2'}, helper.getParamByteArray(65624));

        try {
            // Only the form that getParamDateTime returns is accepted; a day-first string throws
            // ParseException.
            helper.setParamDateTime(65590, "18.12.2026 10:00");
            fail("a date-time of another form is refused");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void nonPrintableParameterStaysOffTheTape() throws Exception {
        helper.create(context, TCP);
        helper.call("libfptr_open");
        helper.call("libfptr_open_shift");
        helper.setParamInt(65545, 1);
        // A true last argument keeps the value off the printed tape; the same tag set without it
        // below does appear.
        helper.setParamStr(1008, "hidden@example.org", true);
        helper.setParamBool(65572, true, true);
        assertEquals(0, helper.call("libfptr_open_receipt"));
        helper.call("libfptr_cancel_receipt");
        helper.setParamInt(65545, 1);
        helper.setParamStr(1008, "shown@example.org");
        assertEquals(0, helper.call("libfptr_open_receipt"));

        String tape = printed.toString("UTF-8");
        assertFalse(tape.contains("hidden@example.org"));
        assertTrue(tape.contains("shown@example.org"));
    }

    @Test
    public void changesSettings() throws Exception {
        helper.create(context, "");
        // setSettings changes only the keys it is given; Model keeps its value of 500.
        assertEquals(0, helper.setSettings("{\"BaudRate\": 9600, \"ComFile\": \"/dev/ttyS2\"}"));
        JSONObject settings = new JSONObject(helper.getSettings());
        assertEquals(9600, settings.getInt("BaudRate"));
        assertEquals(500, settings.getInt("Model"));
        assertEquals("/dev/ttyS2", helper.getSetting("ComFile"));

        // a single setting takes effect once applied
        helper.setSetting("Port", "0");
        assertEquals("1", helper.getSetting("Port"));
        assertEquals(0, helper.call("libfptr_apply_single_settings"));
        assertEquals("0", helper.getSetting("Port"));
        // The connection still opens once Port "0" has been applied.
        assertEquals(0, helper.call("libfptr_open"));

        // Malformed JSON returns -1 and leaves a description of the error.
        assertEquals(-1, helper.setSettings("{BaudRate"));
        assertFalse(helper.errorDescription().isEmpty());
    }

    @Test
    public void callsDriverMethodsByName() throws Exception {
        helper.create(context, TCP);
        // call passes back the method's own result: libfptr_is_opened gives 0 before open and 1
        // after it.
        assertEquals(0, helper.call("libfptr_is_opened"));
        // beep before open fails, and the error stays until libfptr_reset_error, after which the
        // description reads as no error.
        assertEquals(-1, helper.call("libfptr_beep"));
        assertNotEquals(0, helper.call("libfptr_error_code"));
        assertEquals(0, helper.call("libfptr_reset_error"));
        assertEquals("Ошибок нет", helper.errorDescription());
        assertEquals(0, helper.call("libfptr_open"));
        assertEquals(1, helper.call("libfptr_is_opened"));
        assertEquals(0, helper.call("libfptr_beep"));

        // An unsupported method and an unknown method name both return -1; only the first is
        // checked for its description.
        assertEquals(-1, helper.call("libfptr_flash_firmware"));
        assertTrue(helper.errorDescription().contains("Не поддерживается"));
        assertEquals(-1, helper.call("libfptr_no_such_method"));

        // The label set by changeLabel starts each log line, followed by the tag and the level in
        // brackets.
        assertEquals(0, helper.changeLabel("КАССА-1"));
        assertEquals(0, helper.logWrite("FiscalPrinter", 2, "смена открыта"));
        assertTrue(printed.toString("UTF-8").contains("КАССА-1 FiscalPrinter [2] смена открыта"));
    }
}
