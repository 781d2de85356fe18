package de.daltezo.casacontrolpremiumv2.domain;

import org.json.JSONObject;

/**
 * An error reported by the cloud ({"code": .., "message": ..}) or raised by the app itself.
 */
public class SmartHomeError {

	private Integer code;
	private String message;

	public SmartHomeError(String message) {
		this.message = message;
	}

	public SmartHomeError(JSONObject jsonObject) {
		this.code = jsonObject.optInt("code");
		this.message = jsonObject.optString("message");
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "SmartHomeError{" +
				"code=" + code +
				", message='" + message + '\'' +
				'}';
	}
}
