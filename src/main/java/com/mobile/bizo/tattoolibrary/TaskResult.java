/*
 * Holds the outcome of one task: a success flag, a cancellation flag, a message, and a payload
 * that stays null until setPayload is called.
 */
package com.mobile.bizo.tattoolibrary;

public class TaskResult {
	private boolean success;
	private boolean cancelled;
	private String message;
	private Object payload;

	/**
	 * Passing finished as false marks the result as cancelled; success is stored independently of
	 * it.
	 */
	public TaskResult(boolean finished, boolean success, String message) {
		this.success = success;
		this.cancelled = !finished;
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}

	public Object getPayload() {
		return payload;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
