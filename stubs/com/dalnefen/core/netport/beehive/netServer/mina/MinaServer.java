package com.dalnefen.core.netport.beehive.netServer.mina;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.dalnefen.core.netport.beehive.netServer.mina.codec.CodeFactory;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeDecoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeEncoder;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONObject;

/**
 * Stand-in for the remote service this client talks to, which can't be had here. It answers each
 * request by sending it back with the caller's clientCode added to its head, and closes a session
 * whose frame fails to decode.
 */
public class MinaServer extends IoHandlerAdapter {

	public final NioSocketAcceptor acceptor = new NioSocketAcceptor();

	private final String password;

	public MinaServer(ProtocolCodecFactory codeFactory, String password) {
		this.password = password;
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codeFactory));
		acceptor.setHandler(this);
		// Lets a restarted server bind its port again at once.
		acceptor.setReuseAddress(true);
	}

	/**
	 * Listens on 127.0.0.1 and returns the bound port (port 0 picks a free one).
	 */
	public int start(int port) throws IOException {
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		return acceptor.getLocalAddress().getPort();
	}

	@Override
	public void sessionCreated(IoSession session) {
		session.setAttribute("password", password);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		JSONObject request = new JSONObject(message.toString());
		JSONObject head = request.optJSONObject("head");
		if (head == null) {
			head = new JSONObject();
		}
		head.put("clientCode", session.getAttribute("clientCode", ""));
		request.put("head", head);
		session.write(request.toString());
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		session.closeNow();
	}

	/**
	 * main(port [password]) serves the HashCode codec in UTF-8 until stopped.
	 */
	public static void main(String[] args) throws IOException {
		CodeFactory codeFactory = new CodeFactory(new HashCodeEncoder("UTF-8"), new HashCodeDecoder("UTF-8"));
		MinaServer server = new MinaServer(codeFactory, args.length > 1 ? args[1] : "");
		System.out.println("MinaServer listening on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
	}

}
