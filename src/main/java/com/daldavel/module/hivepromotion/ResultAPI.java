/*
 * Immutable outcome handed to promotion listeners. The no-argument form is SUCCESS with an empty
 * message, and isSuccess checks only the code.
 */
package com.daldavel.module.hivepromotion;

/**
 * The result of a promotion call: success, or a failure code with a message.
 */
public class ResultAPI {

	public enum Code {
		SUCCESS,
		NETWORK_ERROR,
		RESPONSE_FAIL,
		CANCELED
	}

	public final Code code;
	public final String message;

	public ResultAPI() {
		this(Code.SUCCESS, "");
	}

	public ResultAPI(Code code, String message) {
		this.code = code;
		this.message = message;
	}

	public boolean isSuccess() {
		return code == Code.SUCCESS;
	}
}
