/*
 * Stand-in for the register driver's interface: the driver's native core and the fiscal register
 * (KKT) it drives can't be had here. It declares the members that the project calls; Fptr
 * implements them as a simulated register.
 */
package ru.obvonex.drivers10.fptr;

import java.util.Date;

public interface IFptr {
    String version();

    boolean isOpened();

    int errorCode();

    String errorDescription();

    int resetError();

    int setSettings(String settings);

    String getSettings();

    void setSingleSetting(String name, String value);

    String getSingleSetting(String name);

    int applySingleSettings();

    int open();

    int close();

    void destroy();

    int changeLabel(String label);

    int logWrite(String tag, int level, String message);

    // Input parameters of the next driver method
    void setParam(int paramId, boolean value);

    void setParam(int paramId, int value);

    void setParam(int paramId, double value);

    void setParam(int paramId, String value);

    void setParam(int paramId, Date value);

    void setParam(int paramId, byte[] value);

    void setNonPrintableParam(int paramId, boolean value);

    void setNonPrintableParam(int paramId, int value);

    void setNonPrintableParam(int paramId, double value);

    void setNonPrintableParam(int paramId, String value);

    void setNonPrintableParam(int paramId, Date value);

    void setNonPrintableParam(int paramId, byte[] value);

    // Output parameters of the last driver method
    boolean getParamBool(int paramId);

    long getParamInt(int paramId);

    double getParamDouble(int paramId);

    String getParamString(int paramId);

    Date getParamDateTime(int paramId);

    byte[] getParamByteArray(int paramId);

    // Driver methods: 0 on success, -1 on failure (see errorCode and errorDescription)
    int operatorLogin();

    int openReceipt();

    int registration();

    int receiptTax();

    int receiptTotal();

    int payment();

    int closeReceipt();

    int cancelReceipt();

    int checkDocumentClosed();

    int continuePrint();

    int openShift();

    int report();

    int queryData();

    int fnQueryData();

    int cashIncome();

    int cashOutcome();

    int beginNonfiscalDocument();

    int endNonfiscalDocument();

    int printText();

    int printPicture();

    int uploadPictureFromFile();

    int printPictureByNumber();

    int clearPictures();

    int lineFeed();

    int cut();

    int openDrawer();

    int beep();

    int utilFormTlv();

    int utilMapping();

    int acceptMarkingCode();

    int activateLicenses();

    int beginMarkingCodeValidation();

    int beginReadRecords();

    int bluetoothRemovePairedDevices();

    int cacheUniversalCounters();

    int callScript();

    int cancelMarkingCodeValidation();

    int checkMarkingCodeValidationsReady();

    int clearMarkingCodeValidationResult();

    int clearUniversalCountersCache();

    int commitSettings();

    int declineMarkingCode();

    int devicePoweroff();

    int deviceReboot();

    int disableOfdChannel();

    int downloadPicture();

    int downloadPixelBuffer();

    int enableOfdChannel();

    int endReadRecords();

    int enterKeys();

    int enterSerialNumber();

    int execDriverScript();

    int execDriverScriptById();

    int externalDevicePowerOff();

    int externalDevicePowerOn();

    int externalDeviceReadData();

    int externalDeviceWriteData();

    int flashFirmware();

    int fnOperation();

    int fnWriteAttributes();

    int getLastDocumentJournal();

    int getMarkingCodeValidationStatus();

    int getMarkingServerStatus();

    int getRemoteServerInfo();

    int getSerialNumberRequest();

    int initDevice();

    int initMgm();

    int initSettings();

    int isDriverLocked();

    int parseMarkingCode();

    int pingMarkingServer();

    int printBarcode();

    int printCliche();

    int printPixelBuffer();

    int processJson();

    int queryUniversalCountersState();

    int readDeviceSetting();

    int readDeviceSettingRaw();

    int readModelFlags();

    int readNextRecord();

    int readUniversalCounterQuantity();

    int readUniversalCounterSum();

    int readUniversalCountersSettings();

    int reflectionCall();

    int removeLicenses();

    int resetParams();

    int resetSettings();

    int resetSummary();

    int resetUniversalCounters();

    int runCommand();

    int setFooterLines();

    int setHeaderLines();

    int softLockInit();

    int softLockQuerySessionCode();

    int softLockValidate();

    int updateFnmKeys();

    int uploadDriverScript();

    int uploadPictureCliche();

    int uploadPictureMemory();

    int uploadPixelBuffer();

    int uploadPixelBufferCliche();

    int uploadPixelBufferMemory();

    int userMemoryOperation();

    int utilCalcTax();

    int utilContainerVersions();

    int utilConvertTagValue();

    int utilFormNomenclature();

    int utilTagInfo();

    int validateJson();

    int validateKeys();

    int writeDateTime();

    int writeDeviceSetting();

    int writeDeviceSettingRaw();

    int writeLicense();

    int writeSalesNotice();

    int writeUniversalCountersSettings();
}
