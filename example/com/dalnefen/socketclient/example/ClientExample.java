package com.dalnefen.socketclient.example;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.socketclient.MinaClientAgent;
import com.dalnefen.socketclient.OneClientActionAgent;

import org.json.JSONObject;

/**
 * Does the host framework's part: from host port serviceName requestJson [clientCode password] it
 * runs an OneClientActionAgent on a MinaClientAgent and prints the car's out, or the error.
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		MinaClientAgent agent = new MinaClientAgent();
		if (args.length > 4) {
			agent.setClientCode(args[4]);
		}
		if (args.length > 5) {
			agent.setPassword(args[5]);
		}
		OneClientActionAgent worker = new OneClientActionAgent(agent);
		worker.setToServerIp(args[0]);
		worker.setToServerPort(Integer.parseInt(args[1]));
		worker.setToServiceName(args[2]);
		DataCar car = new DataCar(new JSONObject(args[3]));
		try {
			worker.impExecute(car);
			System.out.println(car.getOut());
		} catch (MyException e) {
			System.out.println(e.getCode() + " " + e.getMessage());
		}
		// The pooled sessions' threads would keep the JVM running.
		System.exit(0);
	}

}
