/*
 * Wraps one driver object behind plain Java types so that callers can work with it using ints,
 * strings and byte arrays. The usual flow is: create builds the driver, the setParam and setting
 * methods stage values on it, call runs one driver operation chosen by its libfptr name, and the
 * getParam methods read values back. Every method other than create uses the fptr field, so create
 * must run first, and destroy is meant to be the last call. Date-time values cross this boundary
 * as strings in the pattern yyyy-MM-dd'T'HH:mm:ss'Z', which both the getter and the setter use.
 */
package org.valnonix.posclient.atolkkt;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;

public class Fptr10Helper {
  private static final String TAG = "Fptr10Helper.java";
  /**
   * Holds the single driver instance shared by all methods. It is null until create runs, so
   * calling any other method first throws a NullPointerException when the field is dereferenced.
   */
  private IFptr fptr;

  /**
   * Chooses the driver constructor by the options string: an empty string uses the context-only
   * constructor, and any other text is passed through as options. A null options value throws at
   * isEmpty before any driver is built. The method always returns 0. Calling it again replaces the
   * held driver, and destroy then acts only on the newer one.
   */
  public int create(Context context, String options) {
    if (options.isEmpty()) {
      this.fptr = new Fptr(context);
    } else {
      this.fptr = new Fptr(context, options);
    }
    return 0;
  }

  /**
   * Forwards to the driver's destroy but leaves the field pointing at the same object, so later
   * calls still reach that instance.
   */
  public void destroy() {
    fptr.destroy();
  }

  /**
   * Reports the driver's own opened flag. The call dispatcher exposes the same value as 1 or 0
   * under libfptr_is_opened.
   */
  public boolean isOpened() {
    return fptr.isOpened();
  }

  public String getVersionString() {
    return fptr.version();
  }

  public boolean getParamBool(int paramId) {
    return fptr.getParamBool(paramId);
  }

  public long getParamInt(int paramId) {
    return fptr.getParamInt(paramId);
  }

  public double getParamDouble(int paramId) {
    return fptr.getParamDouble(paramId);
  }

  public String getParamStr(int paramId) {
    return fptr.getParamString(paramId);
  }

  /**
   * Builds a new SimpleDateFormat on each call instead of sharing one, because SimpleDateFormat
   * keeps mutable state and is not thread-safe. The 'Z' is quoted, so it is printed as a literal
   * letter and not as a zone offset. The time is therefore rendered in the JVM default time zone,
   * not converted to UTC.
   */
  public String getParamDateTime(int paramId) {
    @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    return simpleDateFormat.format(fptr.getParamDateTime(paramId));
  }

  public byte[] getParamByteArray(int paramId) {
    return fptr.getParamByteArray(paramId);
  }

  /**
   * The six three-argument setters all follow this pattern. The nonPrintable flag selects the
   * driver's setNonPrintableParam, and false selects the ordinary setParam. The value itself is
   * passed through unchanged.
   */
  public void setParamBool(int paramId, boolean value, boolean nonPrintable) {
    if (nonPrintable) {
      fptr.setNonPrintableParam(paramId, value);
    } else {
      fptr.setParam(paramId, value);
    }
  }

  /**
   * Takes an int, and Java widens it to whichever numeric overload the driver exposes. Values are
   * therefore limited to the int range, even though getParamInt returns a long.
   */
  public void setParamInt(int paramId, int value, boolean nonPrintable) {
    if (nonPrintable) {
      fptr.setNonPrintableParam(paramId, value);
    } else {
      fptr.setParam(paramId, value);
    }
  }

  public void setParamDouble(int paramId, double value, boolean nonPrintable) {
    if (nonPrintable) {
      fptr.setNonPrintableParam(paramId, value);
    } else {
      fptr.setParam(paramId, value);
    }
  }

  public void setParamStr(int paramId, String value, boolean nonPrintable) {
    if (nonPrintable) {
      fptr.setNonPrintableParam(paramId, value);
    } else {
      fptr.setParam(paramId, value);
    }
  }

  /**
   * Uses the same pattern as getParamDateTime, so a string produced by that getter parses back
   * here. The input must end with a literal Z, and it is read in the default time zone, not as
   * UTC. Text that does not match the pattern from its first character makes parse throw
   * ParseException, which this method propagates.
   */
  public void setParamDateTime(int paramId, String value, boolean nonPrintable) throws ParseException {
    @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // Parsing happens before the branch, so a malformed string throws before any driver setter is
    // reached and nothing is staged. DateFormat.parse(String) may ignore text left over after a
    // full match.
    Date dateTime = simpleDateFormat.parse(value);

    if (nonPrintable) {
      fptr.setNonPrintableParam(paramId, dateTime);
    } else {
      fptr.setParam(paramId, dateTime);
    }
  }

  public void setParamByteArray(int paramId, byte[] value, boolean nonPrintable) {
    if (nonPrintable) {
      fptr.setNonPrintableParam(paramId, value);
    } else {
      fptr.setParam(paramId, value);
    }
  }

  /**
   * Each two-argument overload passes nonPrintable as false, so it always takes the ordinary
   * setParam path.
   */
  public void setParamBool(int paramId, boolean value) {
    setParamBool(paramId, value, false);
  }

  public void setParamInt(int paramId, int value) {
    setParamInt(paramId, value, false);
  }

  public void setParamDouble(int paramId, double value) {
    setParamDouble(paramId, value, false);
  }

  public void setParamStr(int paramId, String value) {
    setParamStr(paramId, value, false);
  }

  public void setParamDateTime(int paramId, String value) throws ParseException {
    setParamDateTime(paramId, value, false);
  }

  public void setParamByteArray(int paramId, byte[] value) {
    setParamByteArray(paramId, value, false);
  }

  /**
   * Forwards the whole settings string and returns the driver's result code unchanged.
   */
  public int setSettings(String value) {
    return fptr.setSettings(value);
  }

  public String getSettings() {
    return fptr.getSettings();
  }

  /**
   * Reads one named setting. setSetting is its write counterpart, and it passes no result back
   * because it returns void.
   */
  public String getSetting(String name) {
    return fptr.getSingleSetting(name);
  }

  public void setSetting(String name, String value) {
    fptr.setSingleSetting(name, value);
  }

  public String errorDescription() {
    return fptr.errorDescription();
  }

  /**
   * Forwards the label and returns the driver's result code unchanged.
   */
  public int changeLabel(String label) {
    return fptr.changeLabel(label);
  }

  /**
   * Forwards the message type, level and text to the driver's log, and returns its result code as
   * is.
   */
  public int logWrite(String messageType, int logLevel, String message) {
    return fptr.logWrite(messageType, logLevel, message);
  }

  // Dispatches a driver method by its libfptr name; unknown names yield -1.
  public int call(String proxyMethod) {
    // The string switch matches names exactly and is case-sensitive. A null proxyMethod throws a
    // NullPointerException here before any case is tested. Every driver method reached through
    // this switch takes no arguments, so any input it needs has to be staged first through the
    // setParam methods on the same fptr. Any output has to be read afterwards through the getParam
    // methods.
    switch (proxyMethod) {
      // The driver's resetError returns nothing, so this case supplies 0 itself instead of a
      // driver result.
      case ("libfptr_reset_error"):
        fptr.resetError();
        return 0;
      case ("libfptr_cancel_receipt"):
        return fptr.cancelReceipt();
      case ("libfptr_open_receipt"):
        return fptr.openReceipt();
      case ("libfptr_registration"):
        return fptr.registration();
      case ("libfptr_close_receipt"):
        return fptr.closeReceipt();
      case ("libfptr_check_document_closed"):
        return fptr.checkDocumentClosed();
      case ("libfptr_payment"):
        return fptr.payment();
      case ("libfptr_receipt_total"):
        return fptr.receiptTotal();
      case ("libfptr_beep"):
        return fptr.beep();
      case ("libfptr_open_shift"):
        return fptr.openShift();
      case ("libfptr_cut"):
        return fptr.cut();
      case ("libfptr_open_drawer"):
        return fptr.openDrawer();
      case ("libfptr_cash_outcome"):
        return fptr.cashOutcome();
      case ("libfptr_cash_income"):
        return fptr.cashIncome();
      case ("libfptr_receipt_tax"):
        return fptr.receiptTax();
      case ("libfptr_report"):
        return fptr.report();
      case ("libfptr_fn_write_attributes"):
        return fptr.fnWriteAttributes();
      case ("libfptr_process_json"):
        return fptr.processJson();
      case ("libfptr_print_text"):
        return fptr.printText();
      case ("libfptr_set_header_lines"):
        return fptr.setHeaderLines();
      case ("libfptr_set_footer_lines"):
        return fptr.setFooterLines();
      case ("libfptr_line_feed"):
        return fptr.lineFeed();
      case ("libfptr_print_barcode"):
        return fptr.printBarcode();
      case ("libfptr_print_picture"):
        return fptr.printPicture();
      case ("libfptr_print_picture_by_number"):
        return fptr.printPictureByNumber();
      case ("libfptr_run_command"):
        return fptr.runCommand();
      case ("libfptr_commit_settings"):
        return fptr.commitSettings();
      // The device-setting read and write cases work on values staged beforehand. An example is a
      // setting id set with setParamInt, followed by a read of the result with a getParam method
      // after the call.
      case ("libfptr_read_device_setting"):
        return fptr.readDeviceSetting();
      case ("libfptr_write_device_setting"):
        return fptr.writeDeviceSetting();
      case ("libfptr_query_data"):
        return fptr.queryData();
      case ("libfptr_reset_summary"):
        return fptr.resetSummary();
      case ("libfptr_init_settings"):
        return fptr.initSettings();
      case ("libfptr_device_reboot"):
        return fptr.deviceReboot();
      // Unlike most cases, this one returns the driver's stored error code, not the status of a
      // new operation. errorDescription gives the matching text.
      case ("libfptr_error_code"):
        return fptr.errorCode();
      case ("libfptr_begin_nonfiscal_document"):
        return fptr.beginNonfiscalDocument();
      case ("libfptr_end_nonfiscal_document"):
        return fptr.endNonfiscalDocument();
      case ("libfptr_begin_marking_code_validation"):
        return fptr.beginMarkingCodeValidation();
      case ("libfptr_accept_marking_code"):
        return fptr.acceptMarkingCode();
      case ("libfptr_cancel_marking_code_validation"):
        return fptr.cancelMarkingCodeValidation();
      case ("libfptr_check_marking_code_validations_ready"):
        return fptr.checkMarkingCodeValidationsReady();
      case ("libfptr_get_marking_code_validation_status"):
        return fptr.getMarkingCodeValidationStatus();
      case ("libfptr_fn_operation"):
        return fptr.fnOperation();
      case ("libfptr_fn_query_data"):
        return fptr.fnQueryData();
      case ("libfptr_external_device_read_data"):
        return fptr.externalDeviceReadData();
      case ("libfptr_external_device_write_data"):
        return fptr.externalDeviceWriteData();
      case ("libfptr_external_device_power_on"):
        return fptr.externalDevicePowerOn();
      case ("libfptr_external_device_power_off"):
        return fptr.externalDevicePowerOff();
      case ("libfptr_operator_login"):
        return fptr.operatorLogin();
      case ("libfptr_upload_driver_script"):
        return fptr.uploadDriverScript();
      case ("libfptr_validate_json"):
        return fptr.validateJson();
      case ("libfptr_validate_keys"):
        return fptr.validateKeys();
      case ("libfptr_download_picture"):
        return fptr.downloadPicture();
      case ("libfptr_remove_licenses"):
        return fptr.removeLicenses();
      case ("libfptr_bluetooth_remove_paired_devices"):
        return fptr.bluetoothRemovePairedDevices();
      case ("libfptr_write_universal_counters_settings"):
        return fptr.writeUniversalCountersSettings();
      case ("libfptr_print_pixel_buffer"):
        return fptr.printPixelBuffer();
      case ("libfptr_enter_keys"):
        return fptr.enterKeys();
      case ("libfptr_parse_marking_code"):
        return fptr.parseMarkingCode();
      case ("libfptr_read_device_setting_raw"):
        return fptr.readDeviceSettingRaw();
      case ("libfptr_clear_universal_counters_cache"):
        return fptr.clearUniversalCountersCache();
      case ("libfptr_get_remote_server_info"):
        return fptr.getRemoteServerInfo();
      // Converts the driver's boolean into the int this method must return: true becomes 1 and
      // false becomes 0.
      case ("libfptr_is_opened"):
        return fptr.isOpened() ? 1 : 0;
      case ("libfptr_upload_picture_from_file"):
        return fptr.uploadPictureFromFile();
      case ("libfptr_ping_marking_server"):
        return fptr.pingMarkingServer();
      case ("libfptr_read_universal_counters_settings"):
        return fptr.readUniversalCountersSettings();
      case ("libfptr_get_serial_number_request"):
        return fptr.getSerialNumberRequest();
      case ("libfptr_util_container_versions"):
        return fptr.utilContainerVersions();
      case ("libfptr_write_sales_notice"):
        return fptr.writeSalesNotice();
      case ("libfptr_soft_lock_init"):
        return fptr.softLockInit();
      case ("libfptr_device_poweroff"):
        return fptr.devicePoweroff();
      case ("libfptr_reset_universal_counters"):
        return fptr.resetUniversalCounters();
      case ("libfptr_begin_read_records"):
        return fptr.beginReadRecords();
      case ("libfptr_read_universal_counter_quantity"):
        return fptr.readUniversalCounterQuantity();
      case ("libfptr_disable_ofd_channel"):
        return fptr.disableOfdChannel();
      case ("libfptr_call_script"):
        return fptr.callScript();
      case ("libfptr_reset_settings"):
        return fptr.resetSettings();
      case ("libfptr_reset_params"):
        return fptr.resetParams();
      case ("libfptr_decline_marking_code"):
        return fptr.declineMarkingCode();
      case ("libfptr_write_license"):
        return fptr.writeLicense();
      case ("libfptr_apply_single_settings"):
        return fptr.applySingleSettings();
      case ("libfptr_get_marking_server_status"):
        return fptr.getMarkingServerStatus();
      case ("libfptr_enable_ofd_channel"):
        return fptr.enableOfdChannel();
      case ("libfptr_print_cliche"):
        return fptr.printCliche();
      case ("libfptr_query_universal_counters_state"):
        return fptr.queryUniversalCountersState();
      case ("libfptr_clear_pictures"):
        return fptr.clearPictures();
      case ("libfptr_read_model_flags"):
        return fptr.readModelFlags();
      case ("libfptr_update_fnm_keys"):
        return fptr.updateFnmKeys();
      case ("libfptr_enter_serial_number"):
        return fptr.enterSerialNumber();
      case ("libfptr_cache_universal_counters"):
        return fptr.cacheUniversalCounters();
      case ("libfptr_soft_lock_query_session_code"):
        return fptr.softLockQuerySessionCode();
      case ("libfptr_upload_picture_cliche"):
        return fptr.uploadPictureCliche();
      case ("libfptr_end_read_records"):
        return fptr.endReadRecords();
      case ("libfptr_get_last_document_journal"):
        return fptr.getLastDocumentJournal();
      case ("libfptr_soft_lock_validate"):
        return fptr.softLockValidate();
      case ("libfptr_upload_pixel_buffer_cliche"):
        return fptr.uploadPixelBufferCliche();
      case ("libfptr_upload_picture_memory"):
        return fptr.uploadPictureMemory();
      // Opening the connection is reached only through this case. No dedicated helper method wraps
      // open, so callers pass "libfptr_open" after create.
      case ("libfptr_open"):
        return fptr.open();
      case ("libfptr_read_next_record"):
        return fptr.readNextRecord();
      case ("libfptr_init_device"):
        return fptr.initDevice();
      case ("libfptr_upload_pixel_buffer"):
        return fptr.uploadPixelBuffer();
      case ("libfptr_upload_pixel_buffer_memory"):
        return fptr.uploadPixelBufferMemory();
      case ("libfptr_util_tag_info"):
        return fptr.utilTagInfo();
      case ("libfptr_user_memory_operation"):
        return fptr.userMemoryOperation();
      case ("libfptr_activate_licenses"):
        return fptr.activateLicenses();
      case ("libfptr_init_mgm"):
        return fptr.initMgm();
      case ("libfptr_exec_driver_script_by_id"):
        return fptr.execDriverScriptById();
      // Closing the connection is the counterpart of libfptr_open. It does not release the driver
      // object; destroy does that.
      case ("libfptr_close"):
        return fptr.close();
      case ("libfptr_write_date_time"):
        return fptr.writeDateTime();
      case ("libfptr_read_universal_counter_sum"):
        return fptr.readUniversalCounterSum();
      case ("libfptr_util_calc_tax"):
        return fptr.utilCalcTax();
      case ("libfptr_continue_print"):
        return fptr.continuePrint();
      // Returns the driver's int result directly, so no boolean conversion is needed here as it
      // was for libfptr_is_opened.
      case ("libfptr_is_driver_locked"):
        return fptr.isDriverLocked();
      case ("libfptr_reflection_call"):
        return fptr.reflectionCall();
      case ("libfptr_exec_driver_script"):
        return fptr.execDriverScript();
      case ("libfptr_flash_firmware"):
        return fptr.flashFirmware();
      case ("libfptr_util_mapping"):
        return fptr.utilMapping();
      case ("libfptr_write_device_setting_raw"):
        return fptr.writeDeviceSettingRaw();
      case ("libfptr_clear_marking_code_validation_result"):
        return fptr.clearMarkingCodeValidationResult();
      case ("libfptr_util_form_tlv"):
        return fptr.utilFormTlv();
      case ("libfptr_util_form_nomenclature"):
        return fptr.utilFormNomenclature();
      case ("libfptr_util_convert_tag_value"):
        return fptr.utilConvertTagValue();
      case ("libfptr_download_pixel_buffer"):
        return fptr.downloadPixelBuffer();
    }
    // Reached only when no case matched the name. In that case no driver method runs. A driver
    // call that itself returns -1 produces the same value.
    return -1;
  }
}
