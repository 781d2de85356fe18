package de.daltezo.casacontrolpremiumv2;

import de.daltezo.casacontrolpremiumv2.domain.SmartHomeError;

public class SmartHomeException extends Exception {
	SmartHomeError smartHomeError;

	/**
	 * Constructs a new {@code SmartHomeException} that includes the current
	 * stack trace.
	 */
	public SmartHomeException() {
	}

	/**
	 * Constructs a new {@code SmartHomeException} with the current stack trace
	 * and the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param smartHomeError
	 *            the smart home error behind this exception.
	 */
	public SmartHomeException(String detailMessage, SmartHomeError smartHomeError) {
		super(detailMessage);
		this.smartHomeError = smartHomeError;
	}
	public SmartHomeException(SmartHomeError smartHomeError) {
		this.smartHomeError = smartHomeError;
	}

	public SmartHomeError getSmartHomeError() {
		return smartHomeError;
	}

	public void setSmartHomeError(SmartHomeError smartHomeError) {
		this.smartHomeError = smartHomeError;
	}
}
