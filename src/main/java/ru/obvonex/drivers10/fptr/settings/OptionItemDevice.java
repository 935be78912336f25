package ru.obvonex.drivers10.fptr.settings;

/**
 * The device row: its address is the one the port's own screen gives back.
 */
public class OptionItemDevice extends OptionItem {
    private String deviceAddr = "";

    public OptionItemDevice(String name, String text, String textHint) {
        super(itemType.itDevice, name, text, textHint);
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    @Override
    public String getValueAsString() {
        return deviceAddr;
    }

    @Override
    public void setValueAsString(String value) {
        deviceAddr = value;
    }
}
