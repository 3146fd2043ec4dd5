/*
 * Contract for reading, saving and selecting PriceDetails. Selection finds the price that matches
 * a policy id, a payment mode value and a subscription type inside a given template.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;

import org.springframework.stereotype.Service;

/**
 * Service for {@link PriceDetails} of Services within Subscription Template.
 *
 */
@Service
public interface PricingService {

  PriceDetails getPricingById(long pricingId);

  PriceDetails savePriceDetails(PriceDetails priceDetails);

  PriceDetails getPriceDetailsByPolicyPaymentModeAndSubscriptionType(SubscriptionTemplate subscriptionTemplate, long policyId, short paymentModeValue, short subscriptionType);

}
