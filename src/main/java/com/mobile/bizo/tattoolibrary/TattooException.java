/*
 * Unchecked exception whose four constructors pass a message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.mobile.bizo.tattoolibrary;

public class TattooException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TattooException() {
		super();
	}
	
	public TattooException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public TattooException(String detailMessage) {
		super(detailMessage);
	}
	
	public TattooException(Throwable throwable) {
		super(throwable);
	}
}
