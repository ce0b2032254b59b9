/*
 * Drives OneClientActionAgent through impExecute with a DataCar against a local echo server. The
 * reply's body becomes the car's out, and a netError reply is turned into a MyException.
 */
package com.dalnefen.socketclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.netServer.mina.MinaServer;

import org.junit.Test;

public class OneClientActionAgentTest {

	/**
	 * Each worker wraps a new MinaClientAgent aimed at the echo service on 127.0.0.1.
	 */
	static OneClientActionAgent worker(int port) {
		OneClientActionAgent worker = new OneClientActionAgent(new MinaClientAgent());
		worker.setToServerIp("127.0.0.1");
		worker.setToServerPort(port);
		worker.setToServiceName("echo");
		return worker;
	}

	@Test
	public void replyBodyBecomesTheCarsOut() throws Exception {
		DataCar car = new DataCar(MinaClientAgentTest.request());
		worker(new MinaServer(MinaClientAgentTest.hashCodeCodec(), "").start(0)).impExecute(car);
		assertEquals("hello", car.getOut().getString("greeting"));
	}

	@Test
	public void netErrorBecomesMyException() throws Exception {
		int port = MinaClientAgentTest.closedPort();
		try {
			worker(port).impExecute(new DataCar(MinaClientAgentTest.request()));
			fail();
		} catch (MyException e) {
			// A refused connect gives code -1000, and its message keeps the ip:port taken from the
			// netError text.
			assertEquals("-1000", e.getCode());
			assertTrue(e.getMessage().contains("127.0.0.1:" + port));
		}
	}

}
