package com.dalnefen.socketclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;
import com.dalnefen.core.netport.beehive.netServer.mina.MinaServer;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.CodeFactory;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeDecoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeEncoder;
import com.sun.management.UnixOperatingSystemMXBean;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class MinaClientAgentTest {

	/**
	 * Both sides must use the same charset, and the server compares the frame hash against its own
	 * password.
	 */
	static CodeFactory hashCodeCodec() {
		return new CodeFactory(new HashCodeEncoder("UTF-8"), new HashCodeDecoder("UTF-8"));
	}

	static JSONObject request() {
		return new JSONObject("{\"body\":{\"greeting\":\"hello\"}}");
	}

	/**
	 * Binds a free ephemeral port and closes it again, so nothing is left listening on the
	 * returned number and connects to it are normally refused.
	 */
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
		// An agent without a password does not send with the one the pooled session had.
		assertTrue(new MinaClientAgent().execute("127.0.0.1", port, "echo", "HashCode", request()).has("netError"));

		// Using a fresh server port means the agent opens a session it has not used before for the
		// changed password, so the rejected hash shows up as netError with no body.
		int other = new MinaServer(hashCodeCodec(), "secret").start(0);
		agent.setPassword("wrong");
		reply = agent.execute("127.0.0.1", other, "echo", "HashCode", request());
		assertTrue(reply.has("netError"));
		assertTrue(!reply.has("body"));
	}

	@Test
	public void codecIsTheSpringBeanForTheServerType() throws Exception {
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			// Registering the helper lets refresh hand it the context, so lookups by bean name can
			// find codec_Text.
			context.registerBean(SpringBeanHelper.class);
			context.registerBean("codec_Text", ProtocolCodecFactory.class,
					() -> new TextLineCodecFactory(StandardCharsets.UTF_8));
			context.refresh();
			MinaClientAgent agent = new MinaClientAgent();
			// The bean name is this prefix, an underscore and the server type, so "Text" looks up
			// codec_Text.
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

	@Test
	public void failuresComeBackAsNetError() throws Exception {
		MinaClientAgent agent = new MinaClientAgent();
		agent.setWaitTimeoutSeconds(1);
		int closed = closedPort();
		assertEquals("connect to 127.0.0.1:" + closed + " is error",
				agent.execute("127.0.0.1", closed, "echo", "HashCode", request()).getString("netError"));
		// Failed connects leave no connector open.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// The cast works only on a Unix JVM. The count is taken after one failed connect, so the
		// second one must not add descriptors.
		long openFiles = os.getOpenFileDescriptorCount();
		agent.execute("127.0.0.1", closed, "echo", "HashCode", request());
		// Gives closing sockets time to release their descriptors before counting again.
		Thread.sleep(500);
		assertTrue(os.getOpenFileDescriptorCount() <= openFiles);

		// Drops any message containing "silence", so that request gets no reply and the 1-second
		// wait runs out.
		int silent = new MinaServer(hashCodeCodec(), "") {
			public void messageReceived(IoSession session, Object message) throws Exception {
				if (!message.toString().contains("silence")) {
					super.messageReceived(session, message);
				}
			}
		}.start(0);
		assertTrue(agent.execute("127.0.0.1", silent, "echo", "HashCode", new JSONObject("{\"body\":{\"silence\":1}}"))
				.getString("netError").startsWith("result read timeout,waitTimeout:1,"));
		// The unanswered read does not take the next reply.
		assertEquals("hello", agent.execute("127.0.0.1", silent, "echo", "HashCode", request()).getJSONObject("body")
				.getString("greeting"));

		// Answers every request with plain text, which the HashCode encoder frames validly but
		// which is not JSON.
		int notJson = new MinaServer(hashCodeCodec(), "") {
			public void messageReceived(IoSession session, Object message) {
				session.write("not json");
			}
		}.start(0);
		assertTrue(agent.execute("127.0.0.1", notJson, "echo", "HashCode", request()).getString("netError")
				.startsWith("result data is error,result:not json,"));
	}

	@Test
	public void sessionsArePooledPerEndpoint() throws Exception {
		MinaServer server = new MinaServer(hashCodeCodec(), "");
		int port;
		do {
			port = closedPort();
		} while (String.valueOf(port).charAt(1) == '0');
		server.start(port);
		MinaClientAgent agent = new MinaClientAgent();
		agent.setTestWhileIdle(true);
		agent.setWaitTimeoutSeconds(5);
		// Two calls in a row must reuse pooled sessions instead of opening more.
		agent.execute("127.0.0.1", port, "echo", "HashCode", request());
		agent.execute("127.0.0.1", port, "echo", "HashCode", request());
		MinsSessionPool pool = MinaClientAgent.sessionPoolMap.get(agent.getmapkey("127.0.0.1", port));
		assertEquals("127.0.0.1" + port + "connPool", pool.getName());
		assertTrue(pool.pool.getTestWhileIdle());
		// Every session has been returned after each call, so the idle count is back to the
		// initial count.
		assertEquals(agent.getInitCount(), pool.getNumIdle());
		assertEquals(0, pool.getNumActive());
		// 127.0.0.1 with port 45678 is another endpoint than 127.0.0.14 with port 5678.
		String digits = String.valueOf(port);
		assertTrue(agent.execute("127.0.0.1" + digits.charAt(0), Integer.parseInt(digits.substring(1)), "echo", "HashCode",
				request()).has("netError"));

		// Closed sessions fail the borrow check and a new one is opened.
		for (IoSession session : server.acceptor.getManagedSessions().values()) {
			session.closeNow().awaitUninterruptibly();
		}
		// Lets the client side see the closes before the next borrow tests its idle sessions.
		Thread.sleep(500);
		JSONObject reply = agent.execute("127.0.0.1", port, "echo", "HashCode", request());
		assertEquals("hello", reply.getJSONObject("body").getString("greeting"));

		IoSession session = pool.borrowSession();
		assertEquals(1, pool.getNumActive());
		// An invalidated session leaves the pool's count instead of returning to idle.
		pool.invalidateObject(session);
		assertEquals(0, pool.getNumActive());
		pool.returnObject(pool.borrowSession());
		assertEquals(1, pool.getNumIdle());
		pool.clear();
		assertEquals(0, pool.getNumIdle());
		pool.close();
		// A closed pool hands out null rather than throwing.
		assertNull(pool.borrowSession());
	}

}
