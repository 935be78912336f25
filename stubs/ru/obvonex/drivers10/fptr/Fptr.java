/*
 * Stand-in for the register driver's native core and the fiscal register (KKT) it drives, which
 * can't be had here: a simulated register. It keeps its state in memory (settings, connection,
 * shift, receipt, documents, cash and picture memory) and answers from it; its paper tape goes to
 * standard output. Functions such a register lacks (firmware, licences, keys, marking-code server,
 * scripts, counters, records, pixel buffers and the like) fail as not supported.
 */
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Fptr implements IFptr {
    private static final String TAPE = "[лента] ";
    private static final String NOTE = "[ККТ] ";
    private static final int WIDTH = 48;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final int MODEL = 500;
    private static final String MODEL_NAME = "Эмулятор ККТ";
    private static final String SERIAL_NUMBER = "00000000000001";
    private static final String FIRMWARE_VERSION = "1.0.0";
    // versions of the units asked by 65609: firmware, configuration, templates, control unit, loader
    private static final String[] UNIT_VERSIONS = {FIRMWARE_VERSION, "1.0.1", "1.0.2", "1.0.3", "1.0.4"};
    private static final String FN_SERIAL_NUMBER = "9990000000000001";
    private static final String FN_VERSION = "1.2";
    // settings that each port (0 COM, 1 USB, 2 TCP/IP, 3 Bluetooth) needs to open
    private static final String[] PORT_NAMES = {"COM", "USB", "TCP/IP", "Bluetooth"};
    private static final String[][] PORT_SETTINGS = {{"ComFile"}, {}, {"IPAddress", "IPPort"}, {"MACAddress"}};
    private static final int[] BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};
    private static final String[] PAYMENT_NAMES = {"НАЛИЧНЫМИ", "ЭЛЕКТРОННЫМИ"};
    private static final String[] RECEIPT_NAMES = {"", "ПРИХОД", "ВОЗВРАТ ПРИХОДА"};

    private static final int ERROR_NO_CONNECTION = 1;
    private static final int ERROR_NOT_SUPPORTED = 2;
    private static final int ERROR_SETTINGS = 3;
    private static final int ERROR_NO_PARAM = 4;
    private static final int ERROR_INVALID_PARAM = 5;
    private static final int ERROR_SHIFT_OPENED = 6;
    private static final int ERROR_SHIFT_CLOSED = 7;
    private static final int ERROR_RECEIPT_OPENED = 8;
    private static final int ERROR_RECEIPT_CLOSED = 9;
    private static final int ERROR_PAYMENT = 10;
    private static final int ERROR_CASH = 11;
    private static final int ERROR_NOT_FOUND = 12;

    private static final String NO_ERROR = "Ошибок нет";

    private int errorCode = 0;
    private String errorDescription = NO_ERROR;
    private final JSONObject settings = new JSONObject();
    private JSONObject singleSettings = new JSONObject();
    private final Map<Integer, Object> input = new LinkedHashMap<>();
    private final Set<Integer> nonPrintable = new HashSet<>();
    private final Map<Integer, Object> output = new HashMap<>();
    private String label = "";

    private boolean opened = false;
    private String cashier = "";
    private boolean shiftOpened = false;
    private int shiftNumber = 0;
    private Date shiftOpenedAt;
    private int shiftReceipts = 0;
    private double revenue = 0;
    private double cash = 0;
    private boolean drawerOpened = false;
    private final Date fnEnd;
    private final TreeMap<Integer, FiscalDocument> documents = new TreeMap<>();
    private FiscalDocument document;
    private Receipt receipt;
    private final List<String> pictures = new ArrayList<>();

    private static class FiscalDocument {
        final List<String> lines = new ArrayList<>();
        Date date;
    }

    private static class Receipt {
        final int type;
        double total = 0;
        double paid = 0;
        double cashPaid = 0;

        Receipt(int type) {
            this.type = type;
        }
    }

    /** A driver method's failure: its error code and description. */
    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private interface Command {
        void run();
    }

    public Fptr(Context context) {
        try {
            settings.put("Model", MODEL).put("Port", 1).put("IPPort", 5555).put("BaudRate", 115200)
                    .put("OfdChannel", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 36);
        fnEnd = end.getTime();
    }

    public Fptr(Context context, String options) {
        this(context);
        setSettings(options);
    }

    // --- results, settings and connection

    private int succeed() {
        errorCode = 0;
        errorDescription = NO_ERROR;
        return 0;
    }

    private int fail(int code, String description) {
        errorCode = code;
        errorDescription = description;
        return -1;
    }

    /**
     * Runs one driver method: its outputs replace the previous ones, and it uses up the input
     * parameters whatever its result.
     */
    private int execute(boolean needsConnection, Command command) {
        output.clear();
        try {
            if (needsConnection && !opened) {
                throw new Failure(ERROR_NO_CONNECTION, "Нет связи с ККТ: соединение не открыто");
            }
            command.run();
            return succeed();
        } catch (Failure f) {
            return fail(f.code, f.getMessage());
        } finally {
            input.clear();
            nonPrintable.clear();
        }
    }

    /**
     * Every method that calls this fails with code 2 in this stub, whereas the real driver carries
     * the operation out on the register.
     */
    private int unsupported() {
        return execute(false, () -> {
            throw new Failure(ERROR_NOT_SUPPORTED, "Не поддерживается в этой ККТ");
        });
    }

    @Override
    public String version() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public int errorCode() {
        return errorCode;
    }

    @Override
    public String errorDescription() {
        return errorDescription;
    }

    @Override
    public int resetError() {
        return succeed();
    }

    private static void merge(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> names = from.keys(); names.hasNext(); ) {
            String name = names.next();
            to.put(name, from.get(name));
        }
    }

    @Override
    public int setSettings(String settings) {
        try {
            merge(new JSONObject(settings), this.settings);
            return succeed();
        } catch (JSONException e) {
            return fail(ERROR_SETTINGS, "Неверный JSON настроек: " + e.getMessage());
        }
    }

    @Override
    public String getSettings() {
        return settings.toString();
    }

    @Override
    public void setSingleSetting(String name, String value) {
        try {
            singleSettings.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getSingleSetting(String name) {
        return settings.optString(name);
    }

    @Override
    public int applySingleSettings() {
        return execute(false, () -> {
            try {
                merge(singleSettings, settings);
            } catch (JSONException e) {
                throw new Failure(ERROR_SETTINGS, e.getMessage());
            }
            singleSettings = new JSONObject();
        });
    }

    @Override
    public int open() {
        // This stub only checks that Port is 0 to 3 and that the settings that port needs are not
        // empty, then marks itself open without reaching any device. The real driver opens the
        // port to the register instead.
        return execute(false, () -> {
            int port = settings.optInt("Port", -1);
            if (port < 0 || port >= PORT_SETTINGS.length) {
                throw new Failure(ERROR_SETTINGS, "Неверный порт: " + settings.opt("Port"));
            }
            for (String name : PORT_SETTINGS[port]) {
                if (settings.optString(name).isEmpty()) {
                    throw new Failure(ERROR_SETTINGS, "Для порта " + PORT_NAMES[port] + " не задана настройка " + name);
                }
            }
            opened = true;
        });
    }

    @Override
    public int close() {
        return execute(false, () -> opened = false);
    }

    @Override
    public void destroy() {
        close();
    }

    @Override
    public int changeLabel(String label) {
        this.label = label;
        return succeed();
    }

    @Override
    public int logWrite(String tag, int level, String message) {
        // Writes the line to standard output, whereas the real driver writes to its own log.
        System.out.println(label + " " + tag + " [" + level + "] " + message);
        return succeed();
    }

    // --- parameters

    private void setInput(int paramId, Object value, boolean printable) {
        input.put(paramId, value);
        if (printable) {
            nonPrintable.remove(paramId);
        } else {
            nonPrintable.add(paramId);
        }
    }

    @Override
    public void setParam(int paramId, boolean value) {
        setInput(paramId, value, true);
    }

    @Override
    public void setParam(int paramId, int value) {
        setInput(paramId, value, true);
    }

    @Override
    public void setParam(int paramId, double value) {
        setInput(paramId, value, true);
    }

    @Override
    public void setParam(int paramId, String value) {
        setInput(paramId, value, true);
    }

    @Override
    public void setParam(int paramId, Date value) {
        setInput(paramId, value, true);
    }

    @Override
    public void setParam(int paramId, byte[] value) {
        setInput(paramId, value, true);
    }

    @Override
    public void setNonPrintableParam(int paramId, boolean value) {
        setInput(paramId, value, false);
    }

    @Override
    public void setNonPrintableParam(int paramId, int value) {
        setInput(paramId, value, false);
    }

    @Override
    public void setNonPrintableParam(int paramId, double value) {
        setInput(paramId, value, false);
    }

    @Override
    public void setNonPrintableParam(int paramId, String value) {
        setInput(paramId, value, false);
    }

    @Override
    public void setNonPrintableParam(int paramId, Date value) {
        setInput(paramId, value, false);
    }

    @Override
    public void setNonPrintableParam(int paramId, byte[] value) {
        setInput(paramId, value, false);
    }

    private <T> T outputOf(int paramId, Class<T> type, T absent) {
        Object value = output.get(paramId);
        return type.isInstance(value) ? type.cast(value) : absent;
    }

    @Override
    public boolean getParamBool(int paramId) {
        return outputOf(paramId, Boolean.class, false);
    }

    @Override
    public long getParamInt(int paramId) {
        return outputOf(paramId, Number.class, 0).longValue();
    }

    @Override
    public double getParamDouble(int paramId) {
        return outputOf(paramId, Number.class, 0).doubleValue();
    }

    @Override
    public String getParamString(int paramId) {
        return outputOf(paramId, String.class, "");
    }

    @Override
    public Date getParamDateTime(int paramId) {
        return outputOf(paramId, Date.class, new Date(0));
    }

    @Override
    public byte[] getParamByteArray(int paramId) {
        return outputOf(paramId, byte[].class, new byte[0]);
    }

    /** A required input parameter of the given type. */
    private <T> T param(int paramId, Class<T> type) {
        Object value = input.get(paramId);
        if (value == null) {
            throw new Failure(ERROR_NO_PARAM, "Не задан параметр " + paramId);
        }
        if (!type.isInstance(value)) {
            throw new Failure(ERROR_INVALID_PARAM, "Неверный тип параметра " + paramId);
        }
        return type.cast(value);
    }

    private int intParam(int paramId, int absent) {
        return input.containsKey(paramId) ? param(paramId, Number.class).intValue() : absent;
    }

    // --- the tape

    private static String money(double sum) {
        return String.format(Locale.ROOT, "=%.2f", sum);
    }

    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            result.append(String.format("%02X ", b));
        }
        return result.toString().trim();
    }

    private static String pad(int count) {
        return new String(new char[Math.max(count, 0)]).replace('\0', ' ');
    }

    /** One line with the text on the left and the value on the right. */
    private static String pair(String text, Object value) {
        String right = String.valueOf(value);
        return text + pad(Math.max(WIDTH - text.length() - right.length(), 1)) + right;
    }

    private static String center(String text) {
        return pad((WIDTH - text.length()) / 2) + text;
    }

    private void print(String line) {
        System.out.println(TAPE + line);
        if (document != null) {
            document.lines.add(line);
        }
    }

    private void note(String text) {
        System.out.println(NOTE + text);
    }

    /** Starts a fiscal document; none starts while a receipt is open. */
    private void beginDocument(String title) {
        if (receipt != null) {
            throw new Failure(ERROR_RECEIPT_OPENED, "Чек уже открыт");
        }
        document = new FiscalDocument();
        print(center(title));
    }

    private int lastDocument() {
        return documents.isEmpty() ? 0 : documents.lastKey();
    }

    /** Ends the fiscal document with the next document number; it stays unsent. */
    private void endDocument() {
        int number = lastDocument() + 1;
        document.date = new Date();
        print(pair("ФД №" + number, new SimpleDateFormat("dd.MM.yyyy HH:mm").format(document.date)));
        documents.put(number, document);
        document = null;
    }

    private void requireReceipt() {
        if (receipt == null) {
            throw new Failure(ERROR_RECEIPT_CLOSED, "Чек не открыт");
        }
    }

    private void requireShift() {
        if (!shiftOpened) {
            throw new Failure(ERROR_SHIFT_CLOSED, "Смена закрыта");
        }
    }

    // --- shift and receipts

    @Override
    public int operatorLogin() {
        return execute(true, () -> cashier = param(1021, String.class));
    }

    @Override
    public int openShift() {
        return execute(true, () -> {
            if (shiftOpened) {
                throw new Failure(ERROR_SHIFT_OPENED, "Смена уже открыта");
            }
            beginDocument("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ");
            shiftOpened = true;
            shiftNumber++;
            shiftOpenedAt = new Date();
            shiftReceipts = 0;
            revenue = 0;
            print(pair("СМЕНА", shiftNumber));
            print(pair("КАССИР", cashier));
            endDocument();
        });
    }

    @Override
    public int openReceipt() {
        return execute(true, () -> {
            int type = param(65545, Number.class).intValue();
            if (type < 1 || type >= RECEIPT_NAMES.length) {
                throw new Failure(ERROR_INVALID_PARAM, "Неверный тип чека " + type);
            }
            requireShift();
            beginDocument("КАССОВЫЙ ЧЕК");
            receipt = new Receipt(type);
            print(center(RECEIPT_NAMES[type]));
            print(pair("СМЕНА", shiftNumber));
            print(pair("КАССИР", cashier));
            if (input.containsKey(1008) && !nonPrintable.contains(1008)) {
                print(pair("ПОКУПАТЕЛЬ", param(1008, String.class)));
            }
            if (input.containsKey(1055)) {
                print(pair("СНО", intParam(1055, 0)));
            }
            if (input.containsKey(1173)) {
                print(pair("ТИП КОРРЕКЦИИ", intParam(1173, 0)));
            }
            if (input.containsKey(1174)) {
                print("ОСНОВАНИЕ КОРРЕКЦИИ: " + hex(param(1174, byte[].class)));
            }
        });
    }

    @Override
    public int registration() {
        return execute(true, () -> {
            requireReceipt();
            String name = param(65631, String.class);
            double price = param(65632, Number.class).doubleValue();
            double quantity = param(65633, Number.class).doubleValue();
            int tax = param(65569, Number.class).intValue();
            double sum = input.containsKey(65562) ? param(65562, Number.class).doubleValue()
                    : Math.round(price * quantity * 100) / 100.0;
            print(name);
            print(pair(String.format(Locale.ROOT, "  %.3f x %.2f", quantity, price), money(sum)));
            print("  НАЛОГ: тип " + tax);
            if (input.containsKey(65760)) {
                print("  КМ: " + new String(param(65760, byte[].class), Charset.forName("US-ASCII")));
            }
            receipt.total += sum;
        });
    }

    @Override
    public int receiptTax() {
        return execute(true, () -> {
            requireReceipt();
            print(pair("НАЛОГ: тип " + param(65569, Number.class).intValue(), money(param(65570, Number.class).doubleValue())));
        });
    }

    @Override
    public int receiptTotal() {
        return execute(true, () -> {
            requireReceipt();
            print(pair("ПОДЫТОГ", money(receipt.total)));
        });
    }

    private void pay(int type, double sum) {
        receipt.paid += sum;
        if (type == 0) {
            receipt.cashPaid += sum;
        }
        print(pair(type < PAYMENT_NAMES.length ? PAYMENT_NAMES[type] : "ОПЛАТА (тип " + type + ")", money(sum)));
    }

    @Override
    public int payment() {
        return execute(true, () -> {
            requireReceipt();
            pay(param(65564, Number.class).intValue(), param(65565, Number.class).doubleValue());
        });
    }

    /**
     * A payment type given here pays the unpaid rest with it. The total goes to the shift's
     * revenue, the cash less change into the drawer; a return takes both off.
     */
    @Override
    public int closeReceipt() {
        return execute(true, () -> {
            requireReceipt();
            long rest = Math.round((receipt.total - receipt.paid) * 100);
            if (input.containsKey(65564) && rest > 0) {
                pay(intParam(65564, 0), rest / 100.0);
                rest = 0;
            }
            if (rest > 0) {
                throw new Failure(ERROR_PAYMENT, "Оплаты не хватает до итога чека: " + money(rest / 100.0));
            }
            double change = -rest / 100.0;
            print(pair("ИТОГ", money(receipt.total)));
            print(pair("СДАЧА", money(change)));
            int sign = receipt.type == 2 ? -1 : 1;
            revenue += sign * receipt.total;
            cash += sign * (receipt.cashPaid - change);
            shiftReceipts++;
            receipt = null;
            endDocument();
        });
    }

    @Override
    public int cancelReceipt() {
        return execute(true, () -> {
            requireReceipt();
            print(center("ЧЕК АННУЛИРОВАН"));
            receipt = null;
            document = null;
        });
    }

    @Override
    public int checkDocumentClosed() {
        return execute(true, () -> {
            output.put(65644, receipt == null);
            output.put(65709, true);
        });
    }

    @Override
    public int continuePrint() {
        return execute(true, () -> {
        });
    }

    @Override
    public int cashIncome() {
        return execute(true, () -> {
            double sum = param(65613, Number.class).doubleValue();
            beginDocument("ВНЕСЕНИЕ");
            cash += sum;
            print(pair("СУММА", money(sum)));
            endDocument();
        });
    }

    @Override
    public int cashOutcome() {
        return execute(true, () -> {
            double sum = param(65613, Number.class).doubleValue();
            if (sum > cash) {
                throw new Failure(ERROR_CASH, "Наличных в денежном ящике меньше суммы выплаты: " + money(cash));
            }
            beginDocument("ВЫПЛАТА");
            cash -= sum;
            print(pair("СУММА", money(sum)));
            endDocument();
        });
    }

    // --- reports and queries

    @Override
    public int report() {
        return execute(true, () -> {
            switch (param(65546, Number.class).intValue()) {
                case 0:
                    requireShift();
                    beginDocument("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ");
                    print(pair("СМЕНА", shiftNumber));
                    print(pair("ЧЕКОВ ЗА СМЕНУ", shiftReceipts));
                    print(pair("ВЫРУЧКА", money(revenue)));
                    shiftOpened = false;
                    endDocument();
                    break;
                case 1:
                    print(center("X-ОТЧЕТ"));
                    print(pair("СМЕНА", shiftNumber + (shiftOpened ? "" : " (закрыта)")));
                    print(pair("ЧЕКОВ ЗА СМЕНУ", shiftReceipts));
                    print(pair("ВЫРУЧКА", money(revenue)));
                    print(pair("НАЛИЧНЫХ В КАССЕ", money(cash)));
                    break;
                case 6:
                    print(center("НЕПЕРЕДАННЫЕ ДОКУМЕНТЫ"));
                    print(pair("КОЛИЧЕСТВО", documents.size()));
                    if (!documents.isEmpty()) {
                        print(pair("ПЕРВЫЙ", "ФД №" + documents.firstKey()));
                    }
                    break;
                case 7:
                    int number = param(65598, Number.class).intValue();
                    FiscalDocument copy = documents.get(number);
                    if (copy == null) {
                        throw new Failure(ERROR_NOT_FOUND, "Документ №" + number + " не найден");
                    }
                    print(center("КОПИЯ"));
                    for (String line : copy.lines) {
                        print(line);
                    }
                    break;
                default:
                    throw new Failure(ERROR_NOT_SUPPORTED, "Отчет не поддерживается в этой ККТ");
            }
        });
    }

    @Override
    public int queryData() {
        return execute(true, () -> {
            switch (param(65587, Number.class).intValue()) {
                case 0:
                    output.put(65592, shiftOpened ? 1 : 0);
                    output.put(65544, MODEL);
                    output.put(65598, lastDocument());
                    output.put(65599, shiftNumber);
                    output.put(65591, true);
                    output.put(65662, true);
                    output.put(65707, true);
                    output.put(65594, true);
                    output.put(65593, drawerOpened);
                    output.put(65559, SERIAL_NUMBER);
                    output.put(65603, MODEL_NAME);
                    output.put(65604, FIRMWARE_VERSION);
                    break;
                case 1:
                    output.put(65613, cash);
                    break;
                case 12:
                    output.put(65613, revenue);
                    break;
                case 13:
                    output.put(65590, new Date());
                    break;
                case 14:
                    output.put(65592, shiftOpened ? 1 : 0);
                    output.put(65599, shiftNumber);
                    if (shiftOpened) {
                        output.put(65590, new Date(shiftOpenedAt.getTime() + DAY));
                    }
                    break;
                case 2:
                    int unit = param(65609, Number.class).intValue();
                    if (unit < 0 || unit >= UNIT_VERSIONS.length) {
                        throw new Failure(ERROR_INVALID_PARAM, "Неверный блок " + unit);
                    }
                    output.put(65604, UNIT_VERSIONS[unit]);
                    break;
                default:
                    throw new Failure(ERROR_NOT_SUPPORTED, "Запрос не поддерживается в этой ККТ");
            }
        });
    }

    @Override
    public int fnQueryData() {
        return execute(true, () -> {
            switch (param(65622, Number.class).intValue()) {
                case 1:
                    // no fiscal data operator is reachable, so every document stays unsent
                    output.put(65625, documents.size());
                    output.put(65598, documents.isEmpty() ? 0 : documents.firstKey());
                    output.put(65590, documents.isEmpty() ? new Date(0) : documents.firstEntry().getValue().date);
                    break;
                case 2:
                    output.put(65559, FN_SERIAL_NUMBER);
                    output.put(65636, FN_VERSION);
                    output.put(65687, false);
                    break;
                case 5:
                    output.put(65598, lastDocument());
                    break;
                case 16:
                    output.put(65817, (fnEnd.getTime() - param(65590, Date.class).getTime()) / DAY);
                    break;
                default:
                    throw new Failure(ERROR_NOT_SUPPORTED, "Запрос не поддерживается в этой ККТ");
            }
        });
    }

    // --- non-fiscal printing and devices

    @Override
    public int beginNonfiscalDocument() {
        return execute(true, () -> {
        });
    }

    @Override
    public int endNonfiscalDocument() {
        return execute(true, () -> {
            if (input.containsKey(65721) && param(65721, Boolean.class)) {
                note("отрез бумаги");
            }
        });
    }

    /** Prints 65536 aligned by 65538 (0 left, 1 center, 2 right), wrapped by 65537 (0 cut, 1 by word, 2 by char). */
    @Override
    public int printText() {
        return execute(true, () -> {
            int alignment = intParam(65538, 0);
            int wrap = intParam(65537, 0);
            for (String text : param(65536, String.class).split("\n", -1)) {
                do {
                    int cut = Math.min(text.length(), WIDTH);
                    int next = cut;
                    if (wrap == 1 && text.length() > WIDTH && text.lastIndexOf(' ', WIDTH) > 0) {
                        cut = text.lastIndexOf(' ', WIDTH);
                        next = cut + 1;
                    }
                    String line = text.substring(0, cut);
                    print(pad(alignment == 2 ? WIDTH - cut : alignment == 1 ? (WIDTH - cut) / 2 : 0) + line);
                    text = wrap == 0 ? "" : text.substring(next);
                } while (!text.isEmpty());
            }
        });
    }

    private File pictureFile() {
        File file = new File(param(65585, String.class));
        if (!file.isFile()) {
            throw new Failure(ERROR_NOT_FOUND, "Файл картинки не найден: " + file);
        }
        return file;
    }

    @Override
    public int printPicture() {
        return execute(true, () -> {
            File file = pictureFile();
            print("[картинка " + file.getName() + ", " + file.length() + " байт]");
        });
    }

    @Override
    public int uploadPictureFromFile() {
        return execute(true, () -> {
            File file = pictureFile();
            pictures.add(file.getName() + ", " + file.length() + " байт");
            output.put(65586, pictures.size());
        });
    }

    @Override
    public int printPictureByNumber() {
        return execute(true, () -> {
            int number = param(65586, Number.class).intValue();
            if (number < 1 || number > pictures.size()) {
                throw new Failure(ERROR_NOT_FOUND, "Картинка №" + number + " не найдена в памяти");
            }
            print("[картинка №" + number + ": " + pictures.get(number - 1) + "]");
        });
    }

    @Override
    public int clearPictures() {
        return execute(true, pictures::clear);
    }

    @Override
    public int lineFeed() {
        return execute(true, () -> print(""));
    }

    @Override
    public int cut() {
        return execute(true, () -> note(intParam(65552, 0) == 0 ? "полный отрез бумаги" : "частичный отрез бумаги"));
    }

    @Override
    public int openDrawer() {
        return execute(true, () -> {
            drawerOpened = true;
            note("денежный ящик открыт");
        });
    }

    @Override
    public int beep() {
        return execute(true, () -> note("звуковой сигнал " + intParam(65550, 2000) + " Гц, " + intParam(65551, 100) + " мс"));
    }

    // --- utilities

    private static void littleEndian(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }

    /**
     * Encodes the input FFD tags (ids below 65536) as TLV into 65624: tag and length in 2 bytes
     * little-endian, strings in CP866, dates as 4-byte Unix seconds, ints in 4 bytes little-endian.
     */
    @Override
    public int utilFormTlv() {
        return execute(false, () -> {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            for (Map.Entry<Integer, Object> tag : input.entrySet()) {
                if (tag.getKey() >= 65536) {
                    continue;
                }
                Object value = tag.getValue();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (value instanceof String) {
                    byte[] text = ((String) value).getBytes(Charset.forName("IBM866"));
                    data.write(text, 0, text.length);
                } else if (value instanceof Date) {
                    littleEndian(data, ((Date) value).getTime() / 1000, 4);
                } else if (value instanceof Integer) {
                    littleEndian(data, (Integer) value, 4);
                } else {
                    throw new Failure(ERROR_INVALID_PARAM, "Неверный тип тега " + tag.getKey());
                }
                littleEndian(tlv, tag.getKey(), 2);
                littleEndian(tlv, data.size(), 2);
                tlv.write(data.toByteArray(), 0, data.size());
            }
            output.put(65624, tlv.toByteArray());
        });
    }

    /** Gives the values of the setting named in 65652 as a JSON array of {"value", "name"} in 65653. */
    @Override
    public int utilMapping() {
        return execute(false, () -> {
            String name = param(65652, String.class);
            JSONArray mapping = new JSONArray();
            try {
                switch (name) {
                    case "BaudRate":
                        for (int rate : BAUD_RATES) {
                            mapping.put(new JSONObject().put("value", rate).put("name", String.valueOf(rate)));
                        }
                        break;
                    case "Model":
                        mapping.put(new JSONObject().put("value", MODEL).put("name", MODEL_NAME));
                        break;
                    case "TimeZone":
                        for (int zone = 1; zone <= 11; zone++) {
                            String offset = zone == 2 ? "" : String.format(Locale.ROOT, "%+d", zone - 2);
                            mapping.put(new JSONObject().put("value", zone).put("name", "МСК" + offset));
                        }
                        break;
                    default:
                        String[] names = name.equals("Port") ? PORT_NAMES
                                : name.equals("OfdChannel") ? new String[]{"Нет", "Через USB", "Через ККТ"}
                                : name.equals("SilentReboot") || name.equals("MergeReceiptItems") ? new String[]{"Нет", "Да"}
                                : null;
                        if (names == null) {
                            throw new Failure(ERROR_INVALID_PARAM, "Нет списка значений для настройки " + name);
                        }
                        for (int value = 0; value < names.length; value++) {
                            mapping.put(new JSONObject().put("value", value).put("name", names[value]));
                        }
                }
            } catch (JSONException e) {
                throw new Failure(ERROR_INVALID_PARAM, e.getMessage());
            }
            output.put(65653, mapping.toString());
        });
    }

    // --- what the register plays has none of

    @Override
    public int acceptMarkingCode() {
        return unsupported();
    }

    @Override
    public int activateLicenses() {
        return unsupported();
    }

    @Override
    public int beginMarkingCodeValidation() {
        return unsupported();
    }

    @Override
    public int beginReadRecords() {
        return unsupported();
    }

    @Override
    public int bluetoothRemovePairedDevices() {
        return unsupported();
    }

    @Override
    public int cacheUniversalCounters() {
        return unsupported();
    }

    @Override
    public int callScript() {
        return unsupported();
    }

    @Override
    public int cancelMarkingCodeValidation() {
        return unsupported();
    }

    @Override
    public int checkMarkingCodeValidationsReady() {
        return unsupported();
    }

    @Override
    public int clearMarkingCodeValidationResult() {
        return unsupported();
    }

    @Override
    public int clearUniversalCountersCache() {
        return unsupported();
    }

    @Override
    public int commitSettings() {
        return unsupported();
    }

    @Override
    public int declineMarkingCode() {
        return unsupported();
    }

    @Override
    public int devicePoweroff() {
        return unsupported();
    }

    @Override
    public int deviceReboot() {
        return unsupported();
    }

    @Override
    public int disableOfdChannel() {
        return unsupported();
    }

    @Override
    public int downloadPicture() {
        return unsupported();
    }

    @Override
    public int downloadPixelBuffer() {
        return unsupported();
    }

    @Override
    public int enableOfdChannel() {
        return unsupported();
    }

    @Override
    public int endReadRecords() {
        return unsupported();
    }

    @Override
    public int enterKeys() {
        return unsupported();
    }

    @Override
    public int enterSerialNumber() {
        return unsupported();
    }

    @Override
    public int execDriverScript() {
        return unsupported();
    }

    @Override
    public int execDriverScriptById() {
        return unsupported();
    }

    @Override
    public int externalDevicePowerOff() {
        return unsupported();
    }

    @Override
    public int externalDevicePowerOn() {
        return unsupported();
    }

    @Override
    public int externalDeviceReadData() {
        return unsupported();
    }

    @Override
    public int externalDeviceWriteData() {
        return unsupported();
    }

    @Override
    public int flashFirmware() {
        return unsupported();
    }

    @Override
    public int fnOperation() {
        return unsupported();
    }

    @Override
    public int fnWriteAttributes() {
        return unsupported();
    }

    @Override
    public int getLastDocumentJournal() {
        return unsupported();
    }

    @Override
    public int getMarkingCodeValidationStatus() {
        return unsupported();
    }

    @Override
    public int getMarkingServerStatus() {
        return unsupported();
    }

    @Override
    public int getRemoteServerInfo() {
        return unsupported();
    }

    @Override
    public int getSerialNumberRequest() {
        return unsupported();
    }

    @Override
    public int initDevice() {
        return unsupported();
    }

    @Override
    public int initMgm() {
        return unsupported();
    }

    @Override
    public int initSettings() {
        return unsupported();
    }

    @Override
    public int isDriverLocked() {
        return unsupported();
    }

    @Override
    public int parseMarkingCode() {
        return unsupported();
    }

    @Override
    public int pingMarkingServer() {
        return unsupported();
    }

    @Override
    public int printBarcode() {
        return unsupported();
    }

    @Override
    public int printCliche() {
        return unsupported();
    }

    @Override
    public int printPixelBuffer() {
        return unsupported();
    }

    @Override
    public int processJson() {
        return unsupported();
    }

    @Override
    public int queryUniversalCountersState() {
        return unsupported();
    }

    @Override
    public int readDeviceSetting() {
        return unsupported();
    }

    @Override
    public int readDeviceSettingRaw() {
        return unsupported();
    }

    @Override
    public int readModelFlags() {
        return unsupported();
    }

    @Override
    public int readNextRecord() {
        return unsupported();
    }

    @Override
    public int readUniversalCounterQuantity() {
        return unsupported();
    }

    @Override
    public int readUniversalCounterSum() {
        return unsupported();
    }

    @Override
    public int readUniversalCountersSettings() {
        return unsupported();
    }

    @Override
    public int reflectionCall() {
        return unsupported();
    }

    @Override
    public int removeLicenses() {
        return unsupported();
    }

    @Override
    public int resetParams() {
        return unsupported();
    }

    @Override
    public int resetSettings() {
        return unsupported();
    }

    @Override
    public int resetSummary() {
        return unsupported();
    }

    @Override
    public int resetUniversalCounters() {
        return unsupported();
    }

    @Override
    public int runCommand() {
        return unsupported();
    }

    @Override
    public int setFooterLines() {
        return unsupported();
    }

    @Override
    public int setHeaderLines() {
        return unsupported();
    }

    @Override
    public int softLockInit() {
        return unsupported();
    }

    @Override
    public int softLockQuerySessionCode() {
        return unsupported();
    }

    @Override
    public int softLockValidate() {
        return unsupported();
    }

    @Override
    public int updateFnmKeys() {
        return unsupported();
    }

    @Override
    public int uploadDriverScript() {
        return unsupported();
    }

    @Override
    public int uploadPictureCliche() {
        return unsupported();
    }

    @Override
    public int uploadPictureMemory() {
        return unsupported();
    }

    @Override
    public int uploadPixelBuffer() {
        return unsupported();
    }

    @Override
    public int uploadPixelBufferCliche() {
        return unsupported();
    }

    @Override
    public int uploadPixelBufferMemory() {
        return unsupported();
    }

    @Override
    public int userMemoryOperation() {
        return unsupported();
    }

    @Override
    public int utilCalcTax() {
        return unsupported();
    }

    @Override
    public int utilContainerVersions() {
        return unsupported();
    }

    @Override
    public int utilConvertTagValue() {
        return unsupported();
    }

    @Override
    public int utilFormNomenclature() {
        return unsupported();
    }

    @Override
    public int utilTagInfo() {
        return unsupported();
    }

    @Override
    public int validateJson() {
        return unsupported();
    }

    @Override
    public int validateKeys() {
        return unsupported();
    }

    @Override
    public int writeDateTime() {
        return unsupported();
    }

    @Override
    public int writeDeviceSetting() {
        return unsupported();
    }

    @Override
    public int writeDeviceSettingRaw() {
        return unsupported();
    }

    @Override
    public int writeLicense() {
        return unsupported();
    }

    @Override
    public int writeSalesNotice() {
        return unsupported();
    }

    @Override
    public int writeUniversalCountersSettings() {
        return unsupported();
    }
}
