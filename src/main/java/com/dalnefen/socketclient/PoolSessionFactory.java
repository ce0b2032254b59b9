/*
 * A commons-pool factory that opens one MINA TCP session per pooled object, each with its own
 * NioSocketConnector. create connects to ip:port using codeFactory for framing, an executor filter
 * and a session config that allows session.read(), which MinaClientAgent.sendmsg relies on.
 * destroyObject closes the session and disposes the connector that made it. validateObject reports
 * whether the session is still connected and is used when the pool tests sessions. ip, port,
 * codeFactory and connectTimeout must be set before the pool calls create.
 */
package com.dalnefen.socketclient;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolSessionFactory extends BasePooledObjectFactory<IoSession> {

	private static Logger log = LoggerFactory.getLogger(PoolSessionFactory.class);

	/**
	 * 会话的空闲时间(读写均空闲),单位是秒,默认5s
	 * 
	 */
	public int idleTimeseconds = 5;

	public String ip;

	public int port;

	/**
	 * 向服务端建链时的超时时间. 以毫秒为单位
	 * 
	 */
	public int connectTimeout = 1800000;

	/**
	 * 最大接受字节数(单次读取)
	 */
	private int readBufferSize = 1048576;

	public ProtocolCodecFactory codeFactory;

	@Override
	public IoSession create() {

		// A separate connector for each session, so destroying a session can dispose its connector
		// without affecting the other sessions.
		NioSocketConnector connector = new NioSocketConnector();

		try {
			connector.setConnectTimeoutMillis(connectTimeout);
			// Closes the session when the server closes its side, so validateObject sees it.
			connector.setHandler(new IoHandlerAdapter());
			connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codeFactory));
			// Each connector gets its own cached thread pool, so threads are not shared between
			// sessions.
			connector.getFilterChain().addLast("ThreadPool", new ExecutorFilter(Executors.newCachedThreadPool()));

			SocketSessionConfig cfg = connector.getSessionConfig();
			// Without this setting, MINA does not allow IoSession.read(), and the ReadFuture in
			// MinaClientAgent could not be used.
			cfg.setUseReadOperation(true);
			// 1048576 bytes is 1 MiB.
			cfg.setReadBufferSize(readBufferSize);
			cfg.setIdleTime(IdleStatus.BOTH_IDLE, idleTimeseconds);

			SocketAddress serverAdd = new InetSocketAddress(ip,port);

			ConnectFuture connectFuture = connector.connect(serverAdd);

			// There is no wait limit here other than the connector's connectTimeout. A failed
			// connect makes getSession throw, which reaches the catch block.
			connectFuture.awaitUninterruptibly();
			// 获取 session
			return connectFuture.getSession();
			
		} catch (Exception e) {
			// Logged and rethrown so the pool's addObject or borrowObject fails for this attempt; the
			// connector that got no session is disposed.
			log.error("IoSession creat error,server connect error,address:" + ip + ":" + port);
			connector.dispose();
			throw e;
		}

	}

	@Override
	public PooledObject<IoSession> wrap(IoSession session) {
		return new DefaultPooledObject<IoSession>(session);
	}

	public void destroyObject(PooledObject<IoSession> pooled) throws Exception {

		if (pooled == null) {
			return;
		}

		IoSession sessiontemp = pooled.getObject();

		if (sessiontemp == null) {
			pooled = null;
		} else {
			// Closes the session immediately without flushing pending writes, then disposes the
			// connector that owns it, which was created in create.
			sessiontemp.close(true);
			sessiontemp.getService().dispose();
			pooled = null;
		}

	}

	public boolean validateObject(PooledObject<IoSession> pooled) {

		if (pooled == null) {
			return false;
		}

		IoSession iostemp = pooled.getObject();

		if (iostemp == null) {
			return false;
		}

		return iostemp.isConnected();

	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public ProtocolCodecFactory getCodeFactory() {
		return codeFactory;
	}

	public void setCodeFactory(ProtocolCodecFactory codeFactory) {
		this.codeFactory = codeFactory;
	}

	public int getIdleTimeseconds() {
		return idleTimeseconds;
	}

	public void setIdleTimeseconds(int idleTimeseconds) {
		this.idleTimeseconds = idleTimeseconds;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

}
