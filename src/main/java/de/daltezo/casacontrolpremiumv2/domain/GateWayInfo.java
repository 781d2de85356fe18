/*
 * Holds one gateway's ID, encryption key, IP address, MAC address and an int state, each with a
 * plain getter and setter.
 */
package de.daltezo.casacontrolpremiumv2.domain;

/**
 * Domain for gateways
 */
public class GateWayInfo {

	private String GateWayID;

	private String EncryptKey;

	private String IPAddress;

	private String MacAddress;

	/**
	 * Defaults to 0 until setState is called.
	 */
	private int State;

	public String getEncryptKey() {
		return EncryptKey;
	}

	public String getGateWayID() {
		return GateWayID;
	}

	public String getIPAddress() {
		return IPAddress;
	}

	public String getMacAddress() {
		return MacAddress;
	}

	public int getState() {
		return State;
	}

	/**
	 * No this. qualifier is needed, because the lower-case parameters do not shadow the
	 * capitalised fields.
	 */
	public void setEncryptKey(String encryptKey) {
		EncryptKey = encryptKey;
	}

	public void setGateWayID(String gateWayID) {
		GateWayID = gateWayID;
	}

	public void setIPAddress(String iPAddress) {
		IPAddress = iPAddress;
	}

	public void setMacAddress(String macAddress) {
		MacAddress = macAddress;
	}

	public void setState(int state) {
		State = state;
	}

}
