/*
 * Wraps a commons-pool GenericObjectPool of MINA sessions built by PoolSessionFactory. The
 * constructor opens initCount sessions at once. Every pool call is wrapped so that its exceptions
 * are logged rather than thrown: borrowing yields null and the other calls do nothing.
 */
package com.dalnefen.socketclient;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinsSessionPool {

	private static Logger log = LoggerFactory.getLogger(MinsSessionPool.class);

	private PoolSessionFactory factory;

	private GenericObjectPoolConfig conf;

	/**
	 * 初始化session
	 * 
	 */
	private int initCount = 2;

	private String name = "minaClient";

	public GenericObjectPool<IoSession> pool;

	public MinsSessionPool(PoolSessionFactory factory, GenericObjectPoolConfig conf, int initCount, String name) {
		this.factory = factory;
		this.conf = conf;
		this.initCount = initCount;
		this.name = name;
		pool = new GenericObjectPool<IoSession>(factory, conf);

		// When one addObject fails, the remaining sessions are not opened, but the pool is still
		// usable and creates sessions on later borrows.
		try {
			for (int i = 0; i < initCount; i++) {
				pool.addObject();
			}
			log.info(name + " is OK!");
		} catch (Exception e) {
			log.error("init session pool faild! {}", e.toString());
		}

	}

	/**
	 * 获得会话,失败时返回null
	 */
	public IoSession borrowSession() {
		try {
			// When maxTotal sessions are out, this blocks up to the configured maxWaitMillis. With
			// testOnBorrow, a session whose validateObject returns false is destroyed and another
			// is tried.
			return pool.borrowObject();
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}
	}

	/**
	 * 清空会话池中的空闲会话
	 */
	public void clear() {
		try {
			pool.clear();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * 关闭会话池
	 */
	public void close() {
		try {
			pool.close();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * 当前借出的会话数量
	 */
	public int getNumActive() {
		return pool.getNumActive();
	}

	/**
	 * 当前空闲连接数量
	 */
	public int getNumIdle() {
		return pool.getNumIdle();
	}

	/**
	 * 关闭会话
	 */
	public void invalidateObject(IoSession obj) {
		try {
			// Calls the factory's destroyObject, which closes the session and frees its slot under
			// maxTotal.
			pool.invalidateObject(obj);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * 归还会话
	 */
	public void returnObject(IoSession obj) {
		try {
			pool.returnObject(obj);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	public GenericObjectPool<IoSession> getPool() {
		return pool;
	}

	public void setPool(GenericObjectPool<IoSession> pool) {
		this.pool = pool;
	}

	public PoolSessionFactory getFactory() {
		return factory;
	}

	public void setFactory(PoolSessionFactory factory) {
		this.factory = factory;
	}

	public GenericObjectPoolConfig getConf() {
		return conf;
	}

	public void setConf(GenericObjectPoolConfig conf) {
		this.conf = conf;
	}

	public int getInitCount() {
		return initCount;
	}

	public void setInitCount(int initCount) {
		this.initCount = initCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
