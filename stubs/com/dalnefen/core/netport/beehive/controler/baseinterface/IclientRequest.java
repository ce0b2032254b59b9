package com.dalnefen.core.netport.beehive.controler.baseinterface;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's client request interface: only the member this project calls.
 */
public interface IclientRequest {

	JSONObject execute(String remoteIp, int remotePort, String remoteServiceName, String serverType,
			JSONObject request);

}
