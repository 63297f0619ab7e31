/*
 * Immutable result carried to a completion handler. The no-argument constructor means success with
 * an empty message, and the other pairs a failure Code with its text.
 */
package com.daldavel.module;

/**
 * The result of a module call: success, or the failure it met, with a message.
 */
public class C2SModuleError {

	public enum Code {
		Success,
		InvalidArg,
		InvalidJsonFormat
	}

	private final String message;
	private final Code code;

	public C2SModuleError() {
		this("", Code.Success);
	}

	public C2SModuleError(String message, Code code) {
		this.message = message;
		this.code = code;
	}

	public Code getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
