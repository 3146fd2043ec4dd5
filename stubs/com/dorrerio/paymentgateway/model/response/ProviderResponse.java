/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.response;

/**
 * Answer of the payment gateway: a status and, as data, the request filled in by the gateway.
 */
public class ProviderResponse {

	private Status status;
	private Object data;

	public ProviderResponse(int statusCode, String message, Object data) {
		this.status = new Status(statusCode, message);
		this.data = data;
	}

	public Status getStatus() {
		return status;
	}

	public Object getData() {
		return data;
	}

	/**
	 * Status code (200 on success) and message.
	 */
	public static class Status {

		private int statusCode;
		private String message;

		public Status(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = message;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getMessage() {
			return message;
		}
	}
}
