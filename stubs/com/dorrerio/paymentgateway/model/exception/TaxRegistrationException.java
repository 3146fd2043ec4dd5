/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.exception;

/**
 * Unchecked error of the payment gateway.
 */
public class TaxRegistrationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TaxRegistrationException(String message) {
		super(message);
	}
}
