package com.dalnefen.core.netport.beehive.controler.bean;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's data carrier: the request a worker reads and the out it sets.
 */
public class DataCar {

	private JSONObject requestJs;

	private JSONObject out;

	public DataCar(JSONObject requestJs) {
		this.requestJs = requestJs;
	}

	public JSONObject getRequestJs() {
		return requestJs;
	}

	public JSONObject getOut() {
		return out;
	}

	public void setOut(JSONObject out) {
		this.out = out;
	}

}
