/*
 * Contract for handling one Stripe webhook event about an invoice.
 */
package com.dorrerio.licensing.services;

import com.stripe.model.Event;

public interface WebhookServiceForInvoice {
	
	void processEvent(Event event);

}
