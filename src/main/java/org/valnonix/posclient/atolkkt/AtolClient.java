/*
 * Wraps a fiscal-printer driver object so callers can connect, query device, shift and
 * fiscal-storage state, build and close receipts, and print text, pictures and reports. init()
 * must run before anything else, because every other method calls through fptr, which stays null
 * until then. Most operations stage inputs with setParam and then make one driver call whose
 * integer result is passed back, with negative values meaning failure. The three query methods
 * build a JSON string into a field, and the matching ...Result getter hands it out once.
 */
package org.valnonix.posclient.atolkkt;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;

public class AtolClient {

    /**
     * Kept from the two-argument constructor. With the no-argument constructor m_context stays
     * null, and init() passes that null to the driver.
     */
    private Activity m_activity = null;
    private Context m_context;
    /**
     * Created by init(); each later call on this class goes through this one driver object, so its
     * staged parameters carry over between methods.
     */
    private IFptr fptr = null;
    private AtolClient m_instance = null;
    /**
     * Each of these three holds the JSON built by the last successful getShiftInfo, getCommonInfo
     * or getOFDInfo. It is null until that first success and "" after its getter has read it.
     */
    private String m_shiftInfo;
    private String m_commonInfo;
    private String m_OFDInfo;

    public AtolClient() {
        System.out.println("AtolClient constructor in JAVA");
        m_instance = this;
    }


    public AtolClient(Context cntx, Activity act) {
        System.out.println("AtolClient constructor(context, activity) in JAVA");
        m_context = cntx;
        m_activity = act;
        m_instance = this;
    }

    //инициализация библиотеки
    public void init() {
        fptr = new Fptr(m_context);
        String version = fptr.version();
        System.out.println("vesion is: " + version);

    }

    public boolean isConnected() {
        return fptr.isOpened();
    }

    public int getErrorCode() {
        return fptr.errorCode();
    }

    public String getErrorMessage() {
        return fptr.errorDescription();
    }

    //подключение
    public int connectLAN(String ipAddress, int ipPort) {
        System.out.println("AtolClient JAVA LAN connection");
        int res = 0;
        Integer model = 500;
        Integer port = 2;
        String deviceSetup = String.format("{\"%s\": %d, \"%s\": %d, \"%s\": \"%s\", \"%s\": %d}", "Model", model, "Port", port, "IPAddress", ipAddress, "IPPort", ipPort);
        fptr.setSettings(deviceSetup);
        // The return code of open() is ignored. Success is judged only by isOpened(), so the
        // method returns 0 or -1.
        fptr.open();
        boolean opened = fptr.isOpened();
        System.out.println("AtolClient JAVA LAN connection is opened: " + opened);
        if (!opened) {
            res = -1;
        }
        return res;
    }

    public int connectCOM(String port, int baudrate) {
        System.out.println("AtolClient JAVA COM connection");
        int res = 0;
        int ofdChannel = 2;
        Integer model = 500;
        Integer portNum = 0;
        // Same hand-built JSON as the LAN case, but with Port 0 plus the serial device path, baud
        // rate and OfdChannel 2.
        String deviceSetup = String.format("{\"%s\": %d, \"%s\": %d, \"%s\": \"%s\", \"%s\": %d, \"%s\": %d}",
                "Model", model,
                "Port", portNum,
                "ComFile", port,
                "BaudRate", baudrate,
                "OfdChannel", ofdChannel);
        fptr.setSettings(deviceSetup);
        int r = fptr.open();
        if (r < 0) {
            // The description's return value is discarded. The result is still decided by
            // isOpened() below.
            fptr.errorDescription();
        }
        boolean opened = fptr.isOpened();
        System.out.println("AtolClient JAVA COM connection is opened: " + opened);
        if (!opened) {
            res = -1;
        }
        return res;
    }

    public int connectUSB(String macAddress) {
        System.out.println("AtolClient JAVA USB connection v5");
        int res = 0;
        int ofdChannel = 2;
        Integer model = 500;
        Integer portNum = 1;

        // Settings are staged one key at a time and committed together by applySingleSettings. If
        // that commit fails, -1 is returned before any open is tried.
        fptr.setSingleSetting("Model", String.valueOf(model));
        fptr.setSingleSetting("Port", String.valueOf(portNum));
        fptr.setSingleSetting("OfdChannel", String.valueOf(ofdChannel));
        int r = fptr.applySingleSettings();
        if (r < 0) {
            fptr.errorDescription();
            return -1;
        }

        r = fptr.open();
        if (r < 0) {
            fptr.errorDescription();
        }
        boolean opened = fptr.isOpened();
        System.out.println("AtolClient JAVA USB connection is opened: " + opened);
        if (!opened) {
            res = -1;
        }
        return res;
    }

    //отключение
    public int disconnect() {

        // Returns the driver's close code unchanged, unlike the connect methods, which reduce
        // their result to 0 or -1.
        return fptr.close();
    }

    //ofd info
    public int getOFDInfo() {

        // The first failed query's code is returned at once, and m_OFDInfo keeps its old value.
        int res;
        fptr.setParam(65622, 1);
        res = fptr.fnQueryData();
        if (res < 0) {
            return res;
        }
        //дата первого неотправленного документа
        Date lastSendDateTime = fptr.getParamDateTime(65590);
        SimpleDateFormat dateResultFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String lastDateResultStr = dateResultFormat.format(lastSendDateTime);

        //количество неотправленных документов
        long docCount = fptr.getParamInt(65625);
        //номер первого неотправленного документа
        long sendDocNum = fptr.getParamInt(65598);

        //дата и время для запроса срока действия ФН
        fptr.setParam(65587, 13);
        // This queryData supplies the device's current date and time. That value is fed back as an
        // input parameter to the next fnQueryData, which is why these queries must run in this
        // order.
        res = fptr.queryData();
        if (res < 0) {
            return res;
        }
        Date currentDateTime = fptr.getParamDateTime(65590);

        //срок действия ФН
        fptr.setParam(65622, 16);
        fptr.setParam(65590, currentDateTime);
        res = fptr.fnQueryData();
        if (res < 0) {
            return res;
        }
        long daysToEnd = fptr.getParamInt(65817);

        //информация о ФН
        fptr.setParam(65622, 2);
        res = fptr.fnQueryData();
        if (res < 0) {
            return res;
        }
        String fnSerial = fptr.getParamString(65559);
        String fnVersion = fptr.getParamString(65636);
        boolean fsExhausted = fptr.getParamBool(65687);


        // Text values are inserted between quotes as they are and booleans print as true or false.
        // The result is only stored here and is read through getOFDInfoResult().
        m_OFDInfo =
                String.format(
                        "{" +
                                "\"ofd_unsentCount\": %d," +
                                "\"ofd_firstUnsentNumber\": %d," +
                                "\"ofd_firstUnsentDate\": \"%s\"," +
                                "\"fn_serial\":\"%s\"," +
                                "\"fn_version\":\"%s\"," +
                                "\"fn_exhausted\":%b," +
                                "\"fn_daysRemain\":%d" +
                                "}",

                        docCount, sendDocNum, lastDateResultStr,
                        fnSerial, fnVersion, fsExhausted, daysToEnd);

        System.out.println("ofdinfo: " + m_OFDInfo);
        return res;
    }

    // результат читается один раз, после чтения сбрасывается
    public String getOFDInfoResult()
    {
        // Before the first successful getOFDInfo this returns null. After a read, further calls
        // return "" until another query succeeds.
        String result = m_OFDInfo;
        m_OFDInfo = "";
        return result;
    }
    //common info
    public int getCommonInfo() {

        // All values below are read from this single status query. The method returns that query's
        // code, which is non-negative on success.
        fptr.setParam(65587, 0); // запрос статуса ККТ
        int res = fptr.queryData();
        if (res < 0){
            return res;
        }

        long operatorID = fptr.getParamInt(65588);
        long logicalNumber = fptr.getParamInt(65589);
        long shiftState = fptr.getParamInt(65592);
        long model = fptr.getParamInt(65544);
        long mode = fptr.getParamInt(65547);
        fptr.getParamInt(65596);
        fptr.getParamInt(65597);
        fptr.getParamInt(65598);
        fptr.getParamInt(65599);
        fptr.getParamInt(65545);
        fptr.getParamInt(65601);
        fptr.getParamInt(65602);
        fptr.getParamDouble(65600);

        System.out.println("operatorID: " + operatorID + " logicalNumber: " + logicalNumber
                + " shiftState: " + shiftState + " model: " + model + " mode: " + mode);


        boolean isFiscalDevice = fptr.getParamBool(65591);
        boolean isFiscalFN = fptr.getParamBool(65662);
        boolean isFNPresent = fptr.getParamBool(65707);
        fptr.getParamBool(65593);
        boolean isPaperPresent = fptr.getParamBool(65594);
        boolean isCoverOpened = fptr.getParamBool(65595);
        boolean isPrinterConnectionLost =fptr.getParamBool(65605);
        boolean isPrinterError =fptr.getParamBool(65606);
        boolean isCutError =fptr.getParamBool(65607);
        fptr.getParamBool(65608);
        boolean isDeviceBlocked =fptr.getParamBool(65708);


        System.out.println("isFiscalDevice: " + isFiscalDevice
                + " isFiscalFN: " + isFiscalFN
                + " isFNPresent: " + isFNPresent
                + " isPaperPresent: " + isPaperPresent
                + " isCoverOpened: " + isCoverOpened
                + " isPrinterConnectionLost: " + isPrinterConnectionLost
                + " isPrinterError: " + isPrinterError);


        String serialNumber = fptr.getParamString(65559);
        String model_name = fptr.getParamString(65603);
        String firmwareVersion = fptr.getParamString(65604);


        System.out.println("serialNumber: " + serialNumber
                + " modelName: " + model_name
                + " firmwareVersion: " + firmwareVersion);

        // shiftState is formatted with %s inside quotes, so a shift state of 1 is emitted as the
        // JSON string "1", not a number.
        m_commonInfo =
        String.format(
                        "{" +
                                "\"shiftState\":\"%s\"," +
                                "\"isFiscalDevice\": %b," +
                                "\"isFiscalFN\": %b," +
                                "\"isFNPresent\": %b," +
                                "\"isPaperPresent\": %b, " +
                                "\"isCoverOpened\": %b," +
                                "\"isPrinterConnectionLost\":%b," +
                                "\"isPrinterError\":%b," +
                                "\"isCutError\":%b," +
                                "\"isDeviceBlocked\":%b," +
                                "\"serialNumber\":\"%s\"," +
                                "\"modelName\":\"%s\"," +
                                "\"firmwareVersion\":\"%s\"" +
                        "}",
                shiftState, isFiscalDevice, isFiscalFN, isFNPresent,
                        isPaperPresent, isCoverOpened, isPrinterConnectionLost,
                        isPrinterError, isCutError, isDeviceBlocked, serialNumber,
                        model_name, firmwareVersion);


            return res;
    }

    public String getCommonInfoResult()
    {
        // Same one-shot pattern as getOFDInfoResult: null before any successful getCommonInfo, and
        // "" after a read.
        String result = m_commonInfo;
        m_commonInfo = "";
        return result;
    }


    //информация о смене
    public int getShiftInfo() {
        // Each queryData overwrites the output parameters, so every value is read right after its
        // own query and before the next setParam. A failed query returns its code at once, and
        // m_shiftInfo keeps its old value.
        fptr.setParam(65587, 1);
        int res = fptr.queryData();
        if (res < 0) {
            return res;
        }
        // Queries 1 and 12 both report their amount in output parameter 65613. Each value is
        // therefore read immediately after its own query.
        double cash_summ = fptr.getParamDouble(65613);

        fptr.setParam(65587, 12);
        res = fptr.queryData();
        if (res < 0) {
            return res;
        }
        double revenue = fptr.getParamDouble(65613);

        fptr.setParam(65587, 14);
        res = fptr.queryData();
        if (res < 0) {
            return res;
        }
        long shift_state = fptr.getParamInt(65592);
        long shift_number = fptr.getParamInt(65599);
        Date date_time = fptr.getParamDateTime(65590);
        // The date is formatted as year-month-day hour:minute with dashes, in the JVM's default
        // time zone.
        String shift_date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_time);

        fptr.setParam(65587, 0);
        res = fptr.queryData();
        if (res < 0) {
            return res;
        }
        String fiskal_serialNumber = fptr.getParamString(65559);
        String fiskal_modelName = fptr.getParamString(65603);
        String fiskal_firmwareVersion = fptr.getParamString(65604);

        fptr.setParam(65587, 2);
        // Same query type as the 0 above plus an extra input parameter. The value it returns is
        // read from the same output 65604 as the firmware version.
        fptr.setParam(65609, 1);
        res = fptr.queryData();
        if (res < 0) {
            return res;
        }
        String fiskal_modelVersion = fptr.getParamString(65604);


        // %f always gives six decimals, so a cash sum of 1500.5 becomes "1500.500000".
        // fiskalFirmwareVersion joins both version strings with a bar, so "A" and "B" give "A|B".
        m_shiftInfo = String.format("{\"cashSum\":\"%f\",\"revenue\":\"%f\",\"shiftState\":\"%d\",\"shiftNumber\":\"%d\",\"shiftDate\":\"%s\",\"fiskalSerialNumber\":\"%s\",\"fiskalModelName\":\"%s\",\"fiskalFirmwareVersion\":\"%s\"}",
                cash_summ, revenue, shift_state, shift_number, shift_date, fiskal_serialNumber, fiskal_modelName, (fiskal_modelVersion + "|" + fiskal_firmwareVersion));

        return res;
    }

    // проверка состояния смены (открыта/закрыта)
    public int getShiftState() {
        fptr.setParam(65587, 14);
        // Only queryData's code reaches the caller; no shift data is returned or stored here.
        int result = fptr.queryData();
        if (result >= 0) {
            long shift_state = fptr.getParamInt(65592);
            long shift_number = fptr.getParamInt(65599);
            Date date_time = fptr.getParamDateTime(65590);
        }
        return result;

    }

    public String getShiftInfoResult()
    {
        // Same one-shot pattern as the other getters: null before any successful getShiftInfo, and
        // "" after a read.
        String result = m_shiftInfo;
        m_shiftInfo = "";
        return result;
    }



    //адрес клиента
    public int setClientAddress(String clientAddress) {
        // "".equals(null) is false, so a null address takes this branch. Only an empty string
        // clears the flag and leaves 1008 unset. The method returns 0 in every case.
        if (!"".equals(clientAddress)) {
            fptr.setParam(65572, true);
            fptr.setParam(1008, clientAddress);
        } else {
            fptr.setParam(65572, false);
        }

        return 0;
    }

    //система налогообложения в заказе
    public int setOrderTaxation(int orderTaxation) {
        fptr.setParam(1055, orderTaxation);
        return 0;
    }


    //авторизация оператора
    public int operatorLogin(String operatorName, String operatorPass) {
        fptr.setParam(1021, operatorName); // имя кассира
        // An empty password skips parameter 1203 entirely. The name is staged in every case.
        if (!"".equals(operatorPass)) {
            fptr.setParam(1203, operatorPass);
        }
        return fptr.operatorLogin();

    }

    public int openReceipt(int receiptType) {
        fptr.setParam(65545, receiptType);
        return fptr.openReceipt();
    }

    // Добавление тега коррекции ко всему чеку
    public int makeCorrectionTAGAndOpenReceipt(int receiptType,
                                               String documentNumber,
                                               String tag,
                                               String receiptDate,
                                               int taxMethodNumber) {
        Calendar receiptDateCalendar = Calendar.getInstance();
        // receiptDate must begin with a yyyy-MM-dd part of at least 10 characters. A shorter
        // string throws StringIndexOutOfBoundsException and a non-numeric part throws
        // NumberFormatException.
        String crDate = receiptDate.substring(0, 10);

        String nums[] = crDate.split("-");
        // Calendar months are zero-based, so "07" becomes 6, which Calendar treats as July. The
        // time-of-day fields keep the current time taken by getInstance().
        receiptDateCalendar.set(Integer.parseInt(nums[0]), Integer.parseInt(nums[1]) - 1, Integer.parseInt(nums[2]));
        fptr.setParam(1177, documentNumber);
        fptr.setParam(1178, receiptDateCalendar.getTime());      //  дата документа основания коррекции
        fptr.setParam(1179, tag);
        // Tags 1177–1179 are combined by the driver into one TLV byte block. That block is read
        // from 65624 and attached to the receipt as 1174 before openReceipt runs.
        fptr.utilFormTlv();                                //  Соберем тег в TLV структуру
        byte[] extraTagTLV = fptr.getParamByteArray(65624);

        fptr.setParam(65545, receiptType);
        fptr.setParam(1173, taxMethodNumber);
        fptr.setParam(1174, extraTagTLV); //  extraTagTLV - это массив байт
        return fptr.openReceipt();
    }

    // Регистрация позиции
    public int regPosition(String positionName, double price, double count, double positionSum, int taxType, int valueTax,
            int taxMethodNumber, byte[] markingCodeData) {
        fptr.setParam(65631, positionName);
        fptr.setParam(65632, price);
        fptr.setParam(65633, count);
        fptr.setParam(65569, taxType);
        // A positionSum of exactly 0.0 means no explicit sum, so 65562 is left unset.
        if (positionSum != 0.0) {
            fptr.setParam(65562, positionSum);
        }
        fptr.setParam(1212, taxMethodNumber);
        fptr.setParam(1214, valueTax);

        // markingCodeData must not be null, because .length on null throws NullPointerException.
        // An empty array skips both marking parameters.
        if (markingCodeData.length != 0) {
            fptr.setParam(65826, 0);
            fptr.setParam(65760, markingCodeData);
        }
        return fptr.registration();
    }

    public int checkDocumentClosed(boolean onErrorCancelReceipt) {
        // Returns 0 only when the document is closed and any needed continuation printing
        // succeeded. Every failure path returns -1, so callers lose the driver's code and must use
        // getErrorCode() to get it.
        int result = fptr.checkDocumentClosed();
        if (result < 0) {
            // не удалось проверить состояние документа
            return -1;
        }
        // Документ не закрыт - при необходимости отменяем чек
        if (!fptr.getParamBool(65644)) {
            // The receipt is cancelled only when the caller asks for it; -1 is returned either way
            // because the original document did not complete.
            if (onErrorCancelReceipt) {
                fptr.cancelReceipt();
            }
            return -1;
        }

        // По терминологии АТОЛа - пропечатать недостающее
        if (!fptr.getParamBool(65709)) {
            // Runs only when the flag read from 65709 is false, and only after the closed check
            // has passed.
            result = fptr.continuePrint();
            if (result < 0) {
                return -1;
            }
        }
        return 0;
    }


    //добавление оплаты в чек
    public int addCheckPayment(int paymentType, double paymentSumma) {
        int result = 0;
        // A zero or negative sum skips payment() and returns 0.
        if (paymentSumma > 0) {
            fptr.setParam(65564, paymentType);
            fptr.setParam(65565, paymentSumma);
            result = fptr.payment();
        }
        return result;
    }

    // сумма чека
    public int receiptTotal(double sumVal) {

        fptr.setParam(65613, sumVal);
        return fptr.receiptTotal();

    }

    // добавление налога на чек
    public int receiptRegisterTax(int type, double sum) {
        fptr.setParam(65569, type);
        fptr.setParam(65570, sum);
        return fptr.receiptTax();
    }

    //закрытие чека
    public int closeReceipt(boolean overpay) {
        if (overpay) {
            // Uses the same parameter number, 65564, that addCheckPayment fills with the payment
            // type. When overpay is false nothing is set here.
            fptr.setParam(65564, 1); // с оплатой больше чем сумма чека
        }
        return fptr.closeReceipt();
    }

    //возвращает номер последнего документа
    public long getLastDocumentNumber() {

        // Reads output 65598, the same one getOFDInfo reads after query type 1; here it comes from
        // query type 5. The fnQueryData result is not checked before the read.
        fptr.setParam(65622, 5);
        fptr.fnQueryData();
        return fptr.getParamInt(65598);
    }

    //печать Х отчета (без гашения)
    public int getXReport() {
        // Report type goes into 65546. This class uses 1 here, 0 in closeShift, 6 in printOFDInfo
        // and 7 in printDocumentByNumber.
        fptr.setParam(65546, 1);
        return fptr.report();
    }

    //открытие смены
    public int openShift() {
        // Any negative driver code is reduced to -1. After success, the document check passes
        // false, so an unclosed document is reported but not cancelled.
        int res = fptr.openShift();
        if (res < 0) {
            return -1;
        }

        res = checkDocumentClosed(false);

        return res;
    }

    //закрытие смены
    public int closeShift() {
        fptr.setParam(65546, 0);
        int res = fptr.report();
        if (res < 0) {
            return -1;
        }
        // Same follow-up as openShift: the closing report's document is checked without cancelling
        // it, and the result is 0 or -1.
        res = checkDocumentClosed(false);

        return res;
    }

    // Аннулирование чека
    public int cancelReceipt() {
        return fptr.cancelReceipt();
    }

    //печать документа по номеру
    public int printDocumentByNumber(int docNumber) {
        fptr.setParam(65546, 7);
        // docNumber is passed in the same parameter, 65598, that getLastDocumentNumber reads. A
        // number obtained there can therefore be printed again here.
        fptr.setParam(65598, docNumber);

        return fptr.report();
    }

    //внесение средств
    public int cashIncome(double sum) {
        fptr.setParam(65613, sum);
        return fptr.cashIncome();
    }

    //изъятие средств
    public int cashOutcome(double sum) {
        fptr.setParam(65613, sum);
        return fptr.cashOutcome();
    }

    public int beginNonfiscalDocument() {
        return fptr.beginNonfiscalDocument();
    }

    public int endNonfiscalDocument(boolean cut) {
        fptr.setParam(65721, cut);
        return fptr.endNonfiscalDocument();
    }

    public int printText(String text, String alignment, int fontSize, String wrap, boolean singleWidth, boolean singleHeight) {

        //ALIGNMENT
        if (alignment.equals("right")) {
            fptr.setParam(65538, 2);
        } else if (alignment.equals("center")) {
            fptr.setParam(65538, 1);
        } else {
            fptr.setParam(65538, 0);
        }

        //WRAP
        if (wrap.equals("word")) {
            fptr.setParam(65537, 1);
        }
        if (wrap.equals("char")) {
            fptr.setParam(65537, 2);
        }

        fptr.setParam(65539, fontSize);
        fptr.setParam(65540, singleWidth);
        fptr.setParam(65541, singleHeight);

        fptr.setParam(65536, text);
        return fptr.printText();
    }

    public int printLine(String type) {
        String text;
        // Any type other than "middle" or "double" prints the underscore line. Only the text
        // parameter is set before printing.
        if (type.equals("middle")) {
            text = "----------------------------------------------";
        } else if (type.equals("double")) {
            text = "==============================================";
        } else {
            text = "______________________________________________";
        }
        fptr.setParam(65536, text);
        return fptr.printText();
    }

    public int printImage(String path) {
        fptr.setParam(65585, path);
        return fptr.printPicture();
    }

    public int clearPictures() {
        return fptr.clearPictures();
    }

    public int uploadPicture(String path) {
        fptr.setParam(65585, path);
        // The upload's own return code is ignored. The number read from 65586 is what
        // printImageFromMemory expects as its input.
        fptr.uploadPictureFromFile();
        return (int) fptr.getParamInt(65586);
    }

    public int printImageFromMemory(int number) {
        fptr.setParam(65586, number); //   идентификатор логотипа
        return fptr.printPictureByNumber();
    }

    public int lineFeed() {
        return fptr.lineFeed();
    }

    public int openDrawer() {

        return fptr.openDrawer();
    }

    public int printOFDInfo() {
        fptr.setParam(65546, 6);
        return fptr.report();
    }

    // фул - полный отрез, иначе - частичный
    public int cutPaper(boolean fullCut) {
        int cuttype;
        if (fullCut) {
            // true selects cut type 0 and false selects 1, both passed through 65552.
            cuttype = 0;
        } else {
            cuttype = 1;
        }
        fptr.setParam(65552, cuttype);
        return fptr.cut();
    }

    public int beep() {
        return fptr.beep();
    }

    public int beep(int freq, int duration)
    {
        // freq and duration are staged before the same beep() call that the no-argument overload
        // makes.
        fptr.setParam(65550, freq);
        fptr.setParam(65551, duration);
        return fptr.beep();
    }

}
