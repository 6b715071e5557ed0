package com.melvovio.app.utils.socketmobile;

/**
 * A connected scanner: its Bluetooth name and address.
 */
public class DeviceInfo {

    public final String name;
    public final String address;

    public DeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
