/*
 * Runnable walk-through that makes each call of a working day in an application's order and prints
 * every returned value with show, asserting nothing, so a failure shows only as -1 or an odd value
 * in the output. The first half runs AtolClient from connecting to disconnecting, with a sale, the
 * shift figures, an X report and a non-fiscal note. The second half sets up Fptr10Helper, opens it
 * and reads status values by parameter id.
 */
package org.valnonix.posclient.atolkkt;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the part of the POS client's Qt application, which calls AtolClient and Fptr10Helper over JNI
 * and is not rebuilt here: one working day against the driver's stand-in, printing what each call
 * returned beside the register's tape. Start: mvn -B test -Dtest=PosClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosClientExample {
    /**
     * Writes ">> call = result" to standard output, so these lines sit among the tape lines that
     * the same calls print.
     */
    private static void show(String call, Object result) {
        System.out.println(">> " + call + " = " + result);
    }

    @Test
    public void workingDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtolClient client = new AtolClient(context, null);
        client.init();
        show("connectLAN(127.0.0.1, 5555)", client.connectLAN("127.0.0.1", 5555));
        show("operatorLogin(Иванова А.А.)", client.operatorLogin("Иванова А.А.", ""));
        show("openShift()", client.openShift());
        show("openReceipt(1)", client.openReceipt(1));
        // Two at 45.50 make 91.00; adding 89.90 gives the 180.90 total, and cash of 200 leaves
        // 19.10 change.
        show("regPosition(Хлеб, 45.50 x 2)", client.regPosition("Хлеб", 45.50, 2, 0, 7, 4, 1, new byte[0]));
        show("regPosition(Молоко, 89.90 x 1)", client.regPosition("Молоко", 89.90, 1, 0, 7, 4, 1, new byte[0]));
        show("receiptTotal(180.90)", client.receiptTotal(180.90));
        show("addCheckPayment(cash, 200)", client.addCheckPayment(0, 200));
        show("closeReceipt(false)", client.closeReceipt(false));
        show("checkDocumentClosed(false)", client.checkDocumentClosed(false));
        show("getShiftInfo()", client.getShiftInfo());
        // Reads the result string that getShiftInfo just filled.
        show("getShiftInfoResult()", client.getShiftInfoResult());
        show("getXReport()", client.getXReport());
        show("beginNonfiscalDocument()", client.beginNonfiscalDocument());
        show("printText(Спасибо за покупку!)", client.printText("Спасибо за покупку!", "center", 0, "word", true, true));
        show("endNonfiscalDocument(true)", client.endNonfiscalDocument(true));
        show("closeShift()", client.closeShift());
        show("disconnect()", client.disconnect());

        Fptr10Helper helper = new Fptr10Helper();
        show("create()", helper.create(context, ""));
        // create with "" followed by setSettings gives the same TCP setup that Fptr10HelperTest
        // passes straight to create.
        show("setSettings(TCP/IP 127.0.0.1:5555)", helper.setSettings("{\"Port\": 2, \"IPAddress\": \"127.0.0.1\", \"IPPort\": 5555}"));
        show("call(libfptr_open)", helper.call("libfptr_open"));
        // This input is set before libfptr_query_data, and the three getParam reads below come
        // from that call's result.
        helper.setParamInt(65587, 0);
        show("call(libfptr_query_data) for the status", helper.call("libfptr_query_data"));
        show("getParamStr(65603) model name", helper.getParamStr(65603));
        show("getParamInt(65592) shift state", helper.getParamInt(65592));
        show("getParamInt(65598) last document", helper.getParamInt(65598));
        show("call(libfptr_beep)", helper.call("libfptr_beep"));
        // Ends the helper's driver; Fptr10HelperTest shows isOpened is false after destroy.
        helper.destroy();
    }
}
