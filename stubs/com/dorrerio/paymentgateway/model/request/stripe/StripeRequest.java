/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.request.stripe;

import com.dorrerio.paymentgateway.model.request.ProviderRequest;

/**
 * Request to the Stripe provider of the payment gateway.
 */
public class StripeRequest extends ProviderRequest {
}
