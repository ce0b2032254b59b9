/*
 * A worker step that forwards a DataCar's request JSON through an IclientRequest to a configured
 * server, service and server type. It turns any netError in the result into a MyException with
 * code "-1000". On success it stores the result's "body" object as the car's output.
 */
package com.dalnefen.socketclient;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IclientRequest;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

import org.json.JSONObject;

public class OneClientActionAgent extends BaseWorker {

	public String toServerIp = "";

	public int toServerPort = 0;

	public String toServiceName = "";

	public String toServerType = "HashCode";

	public IclientRequest clientReq;

	public OneClientActionAgent(IclientRequest clientReq) {
		super();
		this.clientReq = clientReq;
	}

	/**
	 * clientReq stays null here and must be set through setClientReq before impExecute runs.
	 */
	public OneClientActionAgent() {
		super();
	}

	public void impExecute(DataCar car) throws MyException, Exception {

		JSONObject outjs = clientReq.execute(toServerIp, toServerPort, toServiceName, toServerType, car.getRequestJs());

		// Only a netError at the top level of the returned object is seen. An empty string counts
		// as no error.
		if (outjs.optString("netError", "").length() > 0) {
			throw new MyException("-1000",outjs.optString("netError", ""));
		}

		// If the result has no "body" object, the car's output is set to null.
		car.setOut(outjs.optJSONObject("body"));

	}

	public String getToServerIp() {
		return toServerIp;
	}

	public void setToServerIp(String toServerIp) {
		this.toServerIp = toServerIp;
	}

	public String getToServiceName() {
		return toServiceName;
	}

	public void setToServiceName(String toServiceName) {
		this.toServiceName = toServiceName;
	}

	public int getToServerPort() {
		return toServerPort;
	}

	public void setToServerPort(int toServerPort) {
		this.toServerPort = toServerPort;
	}



	public IclientRequest getClientReq() {
		return clientReq;
	}

	public void setClientReq(IclientRequest clientReq) {
		this.clientReq = clientReq;
	}

	public String getToServerType() {
		return toServerType;
	}

	public void setToServerType(String toServerType) {
		this.toServerType = toServerType;
	}

}
