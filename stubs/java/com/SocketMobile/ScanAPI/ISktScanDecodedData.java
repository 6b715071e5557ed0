// Stand-in for Socket Mobile's ScanAPI ISktScanDecodedData: the bytes a scanner read from one barcode.
package com.SocketMobile.ScanAPI;

public interface ISktScanDecodedData {
    byte[] getData();
}
