package com.dalnefen.socketclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnefen.core.netport.beehive.netServer.mina.MinaServer;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.CodeFactory;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeDecoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeEncoder;

import org.json.JSONObject;
import org.junit.Test;

public class MinaClientAgentTest {

	static CodeFactory hashCodeCodec() {
		return new CodeFactory(new HashCodeEncoder("UTF-8"), new HashCodeDecoder("UTF-8"));
	}

	static JSONObject request() {
		return new JSONObject("{\"body\":{\"greeting\":\"hello\"}}");
	}

	@Test
	public void requestComesBackWithBodyAndServiceName() throws Exception {
		int port = new MinaServer(hashCodeCodec(), "").start(0);
		JSONObject reply = new MinaClientAgent().execute("127.0.0.1", port, "echo", "HashCode", request());
		assertEquals("hello", reply.getJSONObject("body").getString("greeting"));
		assertEquals("echo", reply.getJSONObject("head").getString("serviceName"));
	}

	@Test
	public void clientCodeTravelsAndPasswordIsChecked() throws Exception {
		int port = new MinaServer(hashCodeCodec(), "secret").start(0);
		MinaClientAgent agent = new MinaClientAgent();
		agent.setClientCode("c01");
		agent.setPassword("secret");
		JSONObject reply = agent.execute("127.0.0.1", port, "echo", "HashCode", request());
		assertEquals("c01", reply.getJSONObject("head").getString("clientCode"));

		int other = new MinaServer(hashCodeCodec(), "secret").start(0);
		agent.setPassword("wrong");
		reply = agent.execute("127.0.0.1", other, "echo", "HashCode", request());
		assertTrue(reply.has("netError"));
		assertTrue(!reply.has("body"));
	}

}
