/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.request.stripe;

/**
 * Checkout session part of a gateway request.
 */
public class CheckoutSessionInfo {

	private String custId;
	private String successUrl;
	private String cancelUrl;
	private String sessionId;
	private String sessionUrl;

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getSuccessUrl() {
		return successUrl;
	}

	public void setSuccessUrl(String successUrl) {
		this.successUrl = successUrl;
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionUrl() {
		return sessionUrl;
	}

	public void setSessionUrl(String sessionUrl) {
		this.sessionUrl = sessionUrl;
	}
}
