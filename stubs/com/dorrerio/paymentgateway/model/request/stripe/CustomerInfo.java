/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.request.stripe;

import com.stripe.model.Customer;

/**
 * Customer part of a gateway request.
 */
public class CustomerInfo {

	private Customer customer;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
