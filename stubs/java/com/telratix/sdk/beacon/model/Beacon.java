// Stand-in for the Telratix beacon SDK's Beacon: one badge seen over Bluetooth LE, the same badge by its address.
package com.telratix.sdk.beacon.model;

public class Beacon {
    private final String address;

    public Beacon(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && ((Beacon) o).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
