/*
 * Sends a JSON request to a remote host and port over pooled MINA sessions and returns either the
 * parsed JSON reply or an object carrying a netError message. execute calls sendmsg up to
 * reloadNum times. sendmsg takes a pool from the static sessionPoolMap, building it through
 * creantsessionPool when the key is missing, then borrows a session, writes the request and waits
 * for one read. The map is shared by every agent in the JVM, so the first agent that builds the
 * pool for an ip:port fixes its codec, timeouts and limits for all later callers. getCodefac picks
 * the codec from a Spring bean or falls back to the HashCode encoder and decoder.
 */
package com.dalnefen.socketclient;

import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IclientRequest;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.CodeFactory;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeDecoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashCodeEncoder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaClientAgent implements IclientRequest {

	private static Logger log = LoggerFactory.getLogger(MinaClientAgent.class);
	
	/**
	 * Keyed by getmapkey, so every agent and every serverType that targets the same ip:port shares
	 * one pool.
	 */
	public static ConcurrentHashMap<String, MinsSessionPool> sessionPoolMap = new ConcurrentHashMap<String, MinsSessionPool>();

	/**
	 * 从请求发给server端,到接收到server端的应答的等待超时时间. 以 秒为单位
	 * 
	 */
	public int waitTimeoutSeconds = 180;

	/**
	 * 向服务端建链时的超时时间. 以毫秒为单位
	 * 
	 */
	public int connectTimeoutMillis = 1800000;

	/**
	 * 编码格式
	 */
	public String charsetName = "UTF-8";

	// ------以下是连接池配置

	/**
	 * 定义连接池最大维护的连接数
	 */
	private int maxTotal = 20;

	/**
	 * 定义连接池维护的最大空闲连接数
	 */
	private int maxIdle = 10;

	/**
	 * 定义连接池维护的最小空闲连接数
	 */
	private int minIdle = 1;

	/**
	 * 是否在从池中取出连接前进行检验,如果检验失败,则从池中去除连接并尝试取出另一个
	 */
	private boolean testOnBorrow = true;

	/**
	 * 是否在将连接返回池中前进行检验,检验失败则不会将连接返回池
	 */
	private boolean testOnReturn = false;

	/**
	 * 是否定义检验Session,如果检验失败,则从池中去除连接
	 */
	private boolean testWhileIdle = false;

	/**
	 * 最大等待时间,当没有可用连接时,连接池等待连接被归还的最大时间(以毫秒计数),超过时间则抛出异常
	 */
	private int maxWaitMillis = 5000;

	/**
	 * 最小空闲时间,当空闲时间超过该值时,空闲连接会被移除(以毫秒计数)
	 */
	private int softMinEvictableIdleTimeMillis = 600000;

	/**
	 * 空闲链接检查线程检查周期(以毫秒计数),如果为负数,则不运行检查线程
	 */
	private int timeBetweenEvictionRunsMillis = 600000;
	
	/**
	 * 初始化连接
	 * 
	 */
	private int initCount = 3;
	
	//codefactoryBeanName为空是，默认使用HashCode编解码方式。如果不为空，则bean的id名为codefactoryBeanName_服务类型
	private String codefactoryBeanName = null;
	
	/**
	 * Copied onto the session as the "clientCode" attribute before each write.
	 */
	private String clientCode = null;
	
	private String password = null;
	
	/**
	 * Upper bound on sendmsg calls per execute. Only an attempt that ends in an exception leads to
	 * another call, so the default of 3 allows at most three sends.
	 */
	private int  reloadNum = 3;
	
	/**
	 * For example, "host" and 8080 give "host:8080".
	 */
	public  String  getmapkey(String ip,int port){
		return ip + ":" + port;
	}

	/**
	 * Returns the "out" object when any attempt set it; otherwise it returns outjs itself. If
	 * reloadNum is 0 or less, the loop never runs and an empty object comes back.
	 */
	@Override
	public JSONObject execute(String remoteIp, int remotePort, String remoteServiceName, String serverType,
			JSONObject request) {
		
		JSONObject outjs = new JSONObject();
		
		String key = getmapkey(remoteIp,remotePort);
		
		int runnum = 0;
		
		boolean runflag = false;
		
		// For example, two exceptions and then a reply leave sendNum at 2, and "out" holds the
		// reply because each attempt overwrites it.
		while(runflag == false && runnum < reloadNum){
			
			// The zero-based attempt number, read back by sendmsg for its warning log.
			outjs.put("sendNum", runnum);
			
			runflag = sendmsg(outjs, key, remoteIp, remotePort, remoteServiceName, serverType, request);
			
			runnum++;
		}
		
		JSONObject respjs = outjs.optJSONObject("out");
		
		if(respjs == null){
			return outjs;
		}
		
		return respjs;
	}
	
	public boolean sendmsg(JSONObject outjs,String key, String remoteIp, int remotePort, String remoteServiceName, String serverType,
			JSONObject request){
		
		JSONObject outtemp = new JSONObject();
		
		// A lock-free lookup first; only a miss takes the lock in creantsessionPool.
		MinsSessionPool sessionPool = sessionPoolMap.get(key); 
		
		if(sessionPool == null){
			sessionPool = creantsessionPool(key,remoteIp,remotePort,serverType);
		}
		
		if(sessionPool == null){
			outtemp.put("netError", "connect to " + remoteIp + ":" + remotePort + " is error");
			outjs.put("out", outtemp);
			// Returning true ends the retry loop at once.
			return true;
		}
		
		boolean runflag = true;
		
		// Set on a read timeout: that read stays queued on the session and would take its next reply.
		boolean timeout = false;
		
		IoSession session = null;
		
		try{
			
			// borrowSession yields null when the pool cannot supply a session within maxWaitMillis
			// or cannot create one. The exception thrown below routes that case into the catch
			// block, which makes execute try again.
			session = sessionPool.borrowSession();
			
			if(session == null){
				throw new Exception("connect to " + remoteIp + ":" + remotePort + " is error");
			}
			
			// The caller's request object is changed in place, so later attempts resend the same
			// head with serviceName set.
			JSONObject head = request.optJSONObject("head");
			if(head == null){
				head = new JSONObject();
			}
			head.put("serviceName", remoteServiceName);
			request.put("head", head);
			
			// Attributes stay on the pooled session after it is returned, so a null clientCode or
			// password removes any value an earlier borrower set.
			if(clientCode != null){
				session.setAttribute("clientCode", clientCode);
			}else{
				session.removeAttribute("clientCode");
			}
			
			if(password != null){
				session.setAttribute("password", password);
			}else{
				session.removeAttribute("password");
			}
			
			// Waits until the write completes before the read starts.
			session.write(request.toString()).awaitUninterruptibly();
			
			// session.read() works only because PoolSessionFactory turns on the read operation in
			// the session config.
			ReadFuture readFuture = session.read();
			
			if(readFuture.awaitUninterruptibly(waitTimeoutSeconds, TimeUnit.SECONDS)){
				
				// A reply that is not a String fails the cast; the catch block handles it and the
				// attempt is retried.
				String result = (String)readFuture.getMessage();
				
				JSONObject rejs = StringtoJs(result);
				
				if(rejs != null){
					outjs.put("out", rejs);
				}else{
					outjs.put("netError", "result data is error,result:" + result + ",connect to " + remoteIp + ":" + remotePort);
				}
				
			}else{
				// Neither a timeout nor an unparsable reply is sent again. After a timeout finally
				// closes the session instead of returning it to the pool.
				timeout = true;
				outjs.put("netError", "result read timeout,waitTimeout:" + waitTimeoutSeconds + ",connect to " + remoteIp + ":" + remotePort);
			}
			
		}catch(Exception e){
			
			outtemp.put("netError", e.getMessage() );
			
			log.warn("iosession is error;" + e.getMessage() + "\t sendNum:"+ outjs.optInt("sendNum"));
			outjs.put("out", outtemp);
			
			runflag = false; 
			
		}finally {
			// An invalidated session is destroyed through PoolSessionFactory.destroyObject, which
			// closes it and disposes its connector. A successful session goes back to the pool for
			// reuse.
			if (!runflag || timeout) {
				sessionPool.invalidateObject(session);
			} else {
				sessionPool.returnObject(session);
			}
		}
		
		return runflag;
		
	}
	
	/**
	 * Returns null for text that is not a JSON object, so sendmsg can report the raw reply.
	 */
	public JSONObject StringtoJs(String s){
		
		try{
			return new JSONObject(s);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * The lookup is repeated inside the lock so two callers of this agent that both missed the map
	 * build only one pool. The lock is this agent's, so another agent's pool for the same key may
	 * land first; putIfAbsent keeps that one.
	 */
	public synchronized MinsSessionPool creantsessionPool(String key, String ip ,int port,String toserverType) {

		MinsSessionPool sessionPool = sessionPoolMap.get(key);

		if (sessionPool != null) {
			return sessionPool;
		}

		ProtocolCodecFactory codefactory = getCodefac(toserverType);

		PoolSessionFactory poolfct = new PoolSessionFactory();
		poolfct.setCodeFactory(codefactory);
		poolfct.setIp(ip);
		poolfct.setPort(port);
		poolfct.setConnectTimeout(connectTimeoutMillis);

		// There is no separator between ip and port, so "host" and 80 give "host80connPool". It
		// appears in the pool's start-up log line.
		String name = ip + port + "connPool";

		GenericObjectPoolConfig conf = new GenericObjectPoolConfig();
		conf.setMaxTotal(maxTotal);
		conf.setMaxIdle(maxIdle);
		conf.setMinIdle(minIdle);
		conf.setMaxWaitMillis(maxWaitMillis);
		conf.setSoftMinEvictableIdleTimeMillis(softMinEvictableIdleTimeMillis);
		conf.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		conf.setTestOnBorrow(testOnBorrow);
		conf.setTestOnReturn(testOnReturn);
		conf.setTestWhileIdle(testWhileIdle);

		// The constructor opens initCount sessions at once, so this call connects to the server
		// while the lock is held.
		MinsSessionPool pooltemp = new MinsSessionPool(poolfct, conf, initCount, name);
		
		// Another agent may have put a pool for this key meanwhile; that one is kept and ours closed.
		MinsSessionPool old = sessionPoolMap.putIfAbsent(key, pooltemp);
		
		if (old != null) {
			pooltemp.close();
			return old;
		}
		
		return pooltemp;
	}


	/**
	 * 根据服务类型寻找code-factory
	 * 
	 */
	private ProtocolCodecFactory getCodefac(String toserverType) {

		ProtocolCodecFactory factory = null;

		if (codefactoryBeanName != null) {
			if (toserverType == null) {
				toserverType = "";
			}
			factory = (ProtocolCodecFactory) SpringBeanHelper.getBean(codefactoryBeanName + "_" + toserverType);
		}

		// This covers both no bean name set and a lookup that yields null; charsetName is passed
		// to both the encoder and the decoder.
		if (factory == null) {
			ProtocolDecoder decoder = new HashCodeDecoder(charsetName);
			ProtocolEncoder encoder = new HashCodeEncoder(charsetName);
			factory = new CodeFactory(encoder, decoder);
		}

		return factory;

	}

	public int getWaitTimeoutSeconds() {
		return waitTimeoutSeconds;
	}

	/**
	 * 从请求发给server端,到接收到server端的应答的等待超时时间. 以 秒为单位
	 * 
	 */
	public void setWaitTimeoutSeconds(int waitTimeoutSeconds) {
		this.waitTimeoutSeconds = waitTimeoutSeconds;
	}

	public int getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}

	/**
	 * 向服务端建链时的超时时间. 以毫秒为单位
	 * 
	 */
	public void setConnectTimeoutMillis(int connectTimeoutMillis) {
		this.connectTimeoutMillis = connectTimeoutMillis;
	}

	public String getCharsetName() {
		return charsetName;
	}

	/**
	 * 编码格式
	 */
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	/**
	 * 定义连接池最大维护的连接数
	 */
	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	/**
	 * 定义连接池维护的最大空闲连接数
	 */
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	/**
	 * 定义连接池维护的最小空闲连接数
	 */
	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	/**
	 * 是否在从池中取出连接前进行检验,如果检验失败,则从池中去除连接并尝试取出另一个
	 */
	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	/**
	 * 是否在将连接返回池中前进行检验,检验失败则不会将连接返回池
	 */
	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	/**
	 * 是否定义检验Session,如果检验失败,则从池中去除连接
	 */
	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public int getInitCount() {
		return initCount;
	}

	/**
	 * 初始化连接
	 */
	public void setInitCount(int initCount) {
		this.initCount = initCount;
	}

	public String getCodefactoryBeanName() {
		return codefactoryBeanName;
	}

	/**
	 * codefactoryBeanName为空是，默认使用HashCode编解码方式。如果不为空，则bean的id名为codefactoryBeanName_服务类型
	 */
	public void setCodefactoryBeanName(String codefactoryBeanName) {
		this.codefactoryBeanName = codefactoryBeanName;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 重发次数，默认3
	 */
	public int getReloadNum() {
		return reloadNum;
	}

	/**
	 * 重发次数，默认3
	 */
	public void setReloadNum(int reloadNum) {
		this.reloadNum = reloadNum;
	}

}
