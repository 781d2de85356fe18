package de.daltezo.casacontrolpremiumv2.domain;

import org.json.JSONObject;

/**
 * A push message; it names the smart home (its UUID) whose configuration changed.
 */
public class Message {

	private String smarthomeId;

	public Message(JSONObject jsonObject) {
		this.smarthomeId = jsonObject.optString("smarthomeId");
	}

	public String getSmarthomeId() {
		return smarthomeId;
	}
}
