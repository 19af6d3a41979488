/*
 * Names the command sets a printer may speak and the links it can use.
 */
package com.android.generalprint.print.iprint;

public interface IProtocol {
	enum ProtocolType {
		T10, COMMON
	}

	enum ConnectType {
		WIFI, BLUETOOTH
	}
}
