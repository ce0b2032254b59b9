package com.dalnefen.core.netport.beehive.baseUtil;

/**
 * Stand-in for the host framework's checked exception that carries an error code.
 */
public class MyException extends Exception {

	private final String code;

	public MyException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
