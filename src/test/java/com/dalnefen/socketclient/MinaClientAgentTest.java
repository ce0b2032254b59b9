package com.dalnefen.socketclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;
import com.dalnefen.core.netport.beehive.netServer.mina.MinaServer;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.CodeFactory;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeDecoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeEncoder;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class MinaClientAgentTest {

	static CodeFactory hashCodeCodec() {
		return new CodeFactory(new HashCodeEncoder("UTF-8"), new HashCodeDecoder("UTF-8"));
	}

	static JSONObject request() {
		return new JSONObject("{\"body\":{\"greeting\":\"hello\"}}");
	}

	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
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

	@Test
	public void codecIsTheSpringBeanForTheServerType() throws Exception {
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			context.registerBean(SpringBeanHelper.class);
			context.registerBean("codec_Text", ProtocolCodecFactory.class,
					() -> new TextLineCodecFactory(StandardCharsets.UTF_8));
			context.refresh();
			MinaClientAgent agent = new MinaClientAgent();
			agent.setCodefactoryBeanName("codec");
			agent.setWaitTimeoutSeconds(2);
			int text = new MinaServer(new TextLineCodecFactory(StandardCharsets.UTF_8), "").start(0);
			JSONObject reply = agent.execute("127.0.0.1", text, "echo", "Text", request());
			assertEquals("hello", reply.getJSONObject("body").getString("greeting"));

			// No bean codec_HashCode: the HashCode codec is used.
			int hash = new MinaServer(hashCodeCodec(), "").start(0);
			reply = agent.execute("127.0.0.1", hash, "echo", "HashCode", request());
			assertEquals("hello", reply.getJSONObject("body").getString("greeting"));
		}
	}

}
