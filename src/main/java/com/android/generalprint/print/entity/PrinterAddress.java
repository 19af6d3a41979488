/*
 * Host or Bluetooth address plus port; the Bluetooth link ignores the port.
 */
package com.android.generalprint.print.entity;

public class PrinterAddress {
	public String address;
	public int port;

	public PrinterAddress(String address, int port) {
		this.address = address;
		this.port = port;
	}
}
