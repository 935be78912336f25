/*
 * Robolectric tests that drive AtolClient through connecting, shifts, sales, reports, cash and
 * non-fiscal printing. They check the 0 or -1 return codes, the JSON result strings and the tape
 * text written to standard output. Standard output is swapped for a buffer before each test and
 * restored after it, so the tape can be matched with patterns. Six of the ten tests first connect,
 * log an operator in and open a shift, in that order, before selling or reporting.
 */
package org.valnonix.posclient.atolkkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POS client's jobs through AtolClient, as its application calls them, run through the driver's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AtolClientTest {
    /**
     * Kept so tearDown can put the real stream back; without it, later tests would keep writing
     * into this buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private AtolClient client;

    @Before
    public void setUp() throws Exception {
        // Autoflush and UTF-8 make the Cyrillic tape decode the same way printed() reads it back.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        client = new AtolClient(RuntimeEnvironment.getApplication(), null);
        client.init();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    private void openDay() {
        // Each step asserts 0, so a test that uses openDay stops here if connecting, login or
        // opening the shift fails.
        assertEquals(0, client.connectLAN("127.0.0.1", 5555));
        assertEquals(0, client.operatorLogin("Петрова М.И.", "123456789012"));
        assertEquals(0, client.openShift());
    }

    /**
     * A receipt with one item at the given price, paid with payment type 0, the type
     * PosClientExample labels cash; paying more than the price leaves change.
     */
    private void sell(double price, double paid) {
        assertEquals(0, client.openReceipt(1));
        assertEquals(0, client.regPosition("Товар", price, 1, 0, 7, 4, 1, new byte[0]));
        assertEquals(0, client.addCheckPayment(0, paid));
        assertEquals(0, client.closeReceipt(false));
    }

    @Test
    public void connectsByEachPortAndDisconnects() {
        // A new client starts disconnected. After disconnect, each of the LAN, COM and USB
        // connections can be made again.
        assertFalse(client.isConnected());
        assertEquals(0, client.connectLAN("127.0.0.1", 5555));
        assertTrue(client.isConnected());
        assertEquals(0, client.getErrorCode());
        assertEquals(0, client.disconnect());
        assertFalse(client.isConnected());

        assertEquals(0, client.connectCOM("/dev/ttyS1", 115200));
        assertTrue(client.isConnected());
        client.disconnect();
        // An empty USB address is accepted, unlike the empty LAN address in the next test.
        assertEquals(0, client.connectUSB(""));
        assertTrue(client.isConnected());
    }

    @Test
    public void connectionWithoutAddressFailsWithMessage() {
        // The -1 comes with an error message that names the IPAddress setting.
        assertEquals(-1, client.connectLAN("", 5555));
        assertFalse(client.isConnected());
        assertNotEquals(0, client.getErrorCode());
        assertTrue(client.getErrorMessage().contains("IPAddress"));
        // no command reaches a register that is not connected
        assertEquals(-1, client.getXReport());
        assertEquals(-1, client.getCommonInfo());
        assertEquals(-1, client.getShiftInfo());
    }

    @Test
    public void readsTheRegistersState() throws Exception {
        openDay();
        sell(150, 150);

        // getCommonInfo fills a result that getCommonInfoResult hands out once; the second read
        // below returns "".
        assertEquals(0, client.getCommonInfo());
        JSONObject common = new JSONObject(client.getCommonInfoResult());
        assertEquals("1", common.getString("shiftState"));
        assertTrue(common.getBoolean("isFiscalDevice"));
        assertTrue(common.getBoolean("isPaperPresent"));
        assertFalse(common.getString("serialNumber").isEmpty());
        assertEquals("", client.getCommonInfoResult());

        assertEquals(0, client.getShiftInfo());
        JSONObject shift = new JSONObject(client.getShiftInfoResult());
        // Amounts come back as strings that may use a comma as the decimal separator, so it is
        // swapped for a point before parsing.
        assertEquals(150.0, Double.parseDouble(shift.getString("revenue").replace(',', '.')), 0.001);
        assertEquals("1", shift.getString("shiftNumber"));
        assertTrue(shift.getString("fiskalFirmwareVersion").contains("|"));
        assertEquals(0, client.getShiftState());

        // the shift's opening and the receipt stay unsent: no fiscal data operator is reachable
        assertEquals(0, client.getOFDInfo());
        JSONObject ofd = new JSONObject(client.getOFDInfoResult());
        assertEquals(2, ofd.getInt("ofd_unsentCount"));
        assertEquals(1, ofd.getInt("ofd_firstUnsentNumber"));
        assertFalse(ofd.getBoolean("fn_exhausted"));
        assertTrue(ofd.getInt("fn_daysRemain") > 0);
        // The shift opening is document 1 and the receipt is document 2, which is why the first
        // unsent number is 1.
        assertEquals(2, client.getLastDocumentNumber());
    }

    @Test
    public void sellsWithMarkingCodeAndChange() throws Exception {
        openDay();
        // Client address and taxation are set before openReceipt so they reach this receipt.
        assertEquals(0, client.setClientAddress("buyer@example.org"));
        assertEquals(0, client.setOrderTaxation(1));
        assertEquals(0, client.openReceipt(1));
        assertEquals(0, client.regPosition("Обувь", 2500, 1, 0, 7, 4, 33, "0104601234567890215abcde".getBytes("US-ASCII")));
        assertEquals(0, client.regPosition("Носки", 100, 3, 250, 7, 4, 1, new byte[0]));
        assertEquals(0, client.receiptRegisterTax(7, 458.33));
        assertEquals(0, client.receiptTotal(2750));
        assertEquals(0, client.addCheckPayment(1, 0));
        // Cash of 3000 against the 2750 total gives the 250 change on the tape; the type 1 payment
        // of 0 adds nothing.
        assertEquals(0, client.addCheckPayment(0, 3000));
        assertEquals(0, client.closeReceipt(false));
        assertEquals(0, client.checkDocumentClosed(true));

        String tape = printed();
        assertTrue(tape.contains("Петрова М.И."));
        assertTrue(tape.contains("buyer@example.org"));
        assertTrue(tape.contains("КМ: 0104601234567890215abcde"));
        // (?s) lets .* cross line breaks, so ИТОГ only has to come somewhere before СДАЧА.
        assertTrue(tape.matches("(?s).*ИТОГ +=2750\\.00.*СДАЧА +=250\\.00.*"));
        client.getShiftInfo();
        JSONObject shift = new JSONObject(client.getShiftInfoResult());
        // The shift's cash is the 3000 taken minus the 250 change.
        assertEquals(2750.0, Double.parseDouble(shift.getString("cashSum").replace(',', '.')), 0.001);
    }

    @Test
    public void receiptPaidShortStaysOpenUntilCancelled() {
        openDay();
        assertEquals(0, client.openReceipt(1));
        assertEquals(0, client.regPosition("Товар", 100, 1, 0, 7, 4, 1, new byte[0]));
        assertEquals(0, client.addCheckPayment(0, 40));
        // a zero payment of another type pays nothing, and leaves no type for the rest
        assertEquals(0, client.addCheckPayment(1, 0));
        // Only 40 of 100 is paid, so closing fails and the receipt stays open; the -1 from
        // openReceipt shows this.
        assertEquals(-1, client.closeReceipt(false));
        assertNotEquals(0, client.getErrorCode());
        assertEquals(-1, client.checkDocumentClosed(false));
        assertEquals(-1, client.openReceipt(1));

        // Passing true still returns -1 for this receipt, yet openReceipt succeeds right after.
        assertEquals(-1, client.checkDocumentClosed(true));
        assertEquals(0, client.openReceipt(1));
        // Cancelling the new, empty receipt leaves no document open, so checkDocumentClosed(false)
        // now returns 0.
        assertEquals(0, client.cancelReceipt());
        assertEquals(0, client.checkDocumentClosed(false));

        // overpay pays the rest by card
        assertEquals(0, client.openReceipt(1));
        assertEquals(0, client.regPosition("Товар", 100, 1, 0, 7, 4, 1, new byte[0]));
        assertEquals(0, client.addCheckPayment(0, 40));
        // Again only 40 of 100 is paid; the true argument lets this close succeed where false
        // failed above.
        assertEquals(0, client.closeReceipt(true));
    }

    @Test
    public void correctionReceiptCarriesItsBaseAsTlv() throws Exception {
        openDay();
        assertEquals(0, client.makeCorrectionTAGAndOpenReceipt(1, "12", "ФНС", "2026-12-01 10:00", 0));
        // 1177 = "12", 1178 = the date, 1179 = "ФНС" in CP866, each tag and length in 2 bytes little-endian
        assertTrue(printed().matches("(?s).*ТИП КОРРЕКЦИИ +0.*ОСНОВАНИЕ КОРРЕКЦИИ: 99 04 02 00 31 32 9A 04 04 00 "
                + "(.. ){4}9B 04 03 00 94 8D 91.*"));
        assertEquals(0, client.regPosition("Товар", 10, 1, 0, 7, 4, 1, new byte[0]));
        assertEquals(0, client.closeReceipt(true));
    }

    @Test
    public void opensAndClosesShiftAndPrintsReports() throws Exception {
        openDay();
        // A second openShift is refused while a shift is open.
        assertEquals(-1, client.openShift());
        sell(99.5, 100);
        assertEquals(0, client.getXReport());
        assertEquals(0, client.printOFDInfo());
        // Document 2 is the receipt sold just above, printed again as a copy; no document 99
        // exists.
        assertEquals(0, client.printDocumentByNumber(2));
        assertEquals(-1, client.printDocumentByNumber(99));
        assertEquals(0, client.closeShift());
        // Closing a shift that is already closed fails; opening one again starts shift 2, as the
        // last pattern checks.
        assertEquals(-1, client.closeShift());
        assertEquals(0, client.openShift());

        String tape = printed();
        // Fixes the order on the tape: X report, the receipt copy with its document number, then
        // the closing report, each with the 99.50 revenue.
        assertTrue(tape.matches("(?s).*X-ОТЧЕТ.*ВЫРУЧКА +=99\\.50.*КОПИЯ.*ИТОГ +=99\\.50.*ФД №2.*ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ.*ВЫРУЧКА +=99\\.50.*"));
        assertTrue(tape.matches("(?s).*ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ\\s+\\S+ СМЕНА +2.*"));
    }

    @Test
    public void putsCashInAndTakesItOut() throws Exception {
        openDay();
        assertEquals(0, client.cashIncome(1000));
        assertEquals(0, client.cashOutcome(300));
        // 1000 in and 300 out leave 700; taking out 5000 is more than that, fails, and leaves the
        // sum at 700.
        assertEquals(-1, client.cashOutcome(5000));
        client.getShiftInfo();
        JSONObject shift = new JSONObject(client.getShiftInfoResult());
        assertEquals(700.0, Double.parseDouble(shift.getString("cashSum").replace(',', '.')), 0.001);
    }

    @Test
    public void printsNonFiscalDocument() throws Exception {
        File picture = File.createTempFile("logo", ".bmp");
        // A four-byte file that starts with the BMP signature; the tape records the picture's file
        // name and its 4-byte size.
        Files.write(picture.toPath(), new byte[]{'B', 'M', 0, 0});
        // No shift is opened: non-fiscal printing needs only the connection.
        assertEquals(0, client.connectLAN("127.0.0.1", 5555));
        assertEquals(0, client.beginNonfiscalDocument());
        // Right alignment puts 41 spaces before the 7 letters, a row of 48 characters after the "]
        // " prefix.
        assertEquals(0, client.printText("Спасибо", "right", 0, "none", true, true));
        // Word wrapping breaks between words: the first row is 43 characters, and adding " девять"
        // would make 50, past the 48-character row.
        assertEquals(0, client.printText("разик два три четыре пять шесть семь восемь девять десять", "left", 0, "word", true, true));
        assertEquals(0, client.printLine("double"));
        assertEquals(0, client.printImage(picture.getPath()));
        assertEquals(-1, client.printImage(picture.getPath() + ".missing"));
        // The first uploaded picture gets number 1; after clearPictures, printing that number
        // fails.
        int number = client.uploadPicture(picture.getPath());
        assertEquals(1, number);
        assertEquals(0, client.printImageFromMemory(number));
        assertEquals(0, client.clearPictures());
        assertEquals(-1, client.printImageFromMemory(number));
        assertEquals(0, client.lineFeed());
        // With false, the tape records a partial cut.
        assertEquals(0, client.cutPaper(false));
        assertEquals(0, client.endNonfiscalDocument(true));

        String tape = printed();
        assertTrue(tape.contains("] " + " ".repeat(41) + "Спасибо\n"));
        assertTrue(tape.contains("] разик два три четыре пять шесть семь восемь\n"));
        assertTrue(tape.contains("] девять десять\n"));
        assertTrue(tape.contains("==============================================\n"));
        assertTrue(tape.contains(picture.getName() + ", 4 байт"));
        assertTrue(tape.contains("частичный отрез"));
    }

    @Test
    public void opensDrawerAndBeeps() throws Exception {
        // The drawer and the beeps need only a connection; each is recorded as a line of text on
        // standard output.
        assertEquals(0, client.connectLAN("127.0.0.1", 5555));
        assertEquals(0, client.openDrawer());
        assertEquals(0, client.beep());
        assertEquals(0, client.beep(1000, 200));
        String notes = printed();
        assertTrue(notes.contains("денежный ящик открыт"));
        assertTrue(notes.contains("1000 Гц, 200 мс"));
    }
}
