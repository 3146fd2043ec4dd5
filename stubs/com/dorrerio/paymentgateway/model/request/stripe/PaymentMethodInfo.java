/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.request.stripe;

import java.util.List;

/**
 * The cards of a customer.
 */
public class PaymentMethodInfo {

	private String customerId;
	private List<CardInfo> cardInfo;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public List<CardInfo> getCardInfo() {
		return cardInfo;
	}

	public void setCardInfo(List<CardInfo> cardInfo) {
		this.cardInfo = cardInfo;
	}
}
