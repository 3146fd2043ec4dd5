/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.request.stripe;

/**
 * A card (payment method) of a customer.
 */
public class CardInfo {

	private String customerId;
	private String paymentMethodId;
	private boolean makeItDefault;
	private boolean defaultPayMethod;
	private String brand;
	private String cardNumber;
	private String cardHolderName;
	private long expMonth;
	private long expYear;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getPaymentMethodId() {
		return paymentMethodId;
	}

	public void setPaymentMethodId(String paymentMethodId) {
		this.paymentMethodId = paymentMethodId;
	}

	public boolean isMakeItDefault() {
		return makeItDefault;
	}

	public void setMakeItDefault(boolean makeItDefault) {
		this.makeItDefault = makeItDefault;
	}

	public boolean isDefaultPayMethod() {
		return defaultPayMethod;
	}

	public void setDefaultPayMethod(boolean defaultPayMethod) {
		this.defaultPayMethod = defaultPayMethod;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public long getExpMonth() {
		return expMonth;
	}

	public void setExpMonth(long expMonth) {
		this.expMonth = expMonth;
	}

	public long getExpYear() {
		return expYear;
	}

	public void setExpYear(long expYear) {
		this.expYear = expYear;
	}
}
