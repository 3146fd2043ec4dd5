/*
 * Reads and stores PriceDetails through PricingRepository, with saving wrapped in a transaction.
 * It also picks one price out of a subscription template already in memory. It does this by
 * walking the template's policies, then each policy's payment modes, then each mode's pricing
 * list, without querying the database.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.PaymentMode;
import com.dorrerio.licensing.entity.Policy;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.repository.PricingRepository;

import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PricingServiceImpl implements PricingService {

  private static final Logger logger = LogManager.getLogger(PricingServiceImpl.class);

  @Autowired PricingRepository pricingRepository;
  
  @Override
  public PriceDetails getPricingById(long pricingId) {
    logger.trace("Getting the pricing by Id: {}.", pricingId);
    // Optional.get throws NoSuchElementException when no row has this id, so callers get an
    // exception rather than null.
    PriceDetails priceDetails = pricingRepository.findById(pricingId).get();
    logger.debug("Get the price by id: {}.",priceDetails);
    return priceDetails;
  }

  @Override
  @Transactional
  public PriceDetails savePriceDetails(PriceDetails priceDetails) {
    logger.trace("Saving the price details.");
    priceDetails = pricingRepository.save(priceDetails);
    logger.debug("Saved the price details: {}.", priceDetails);
    return priceDetails;
  }

  @Override
  public PriceDetails getPriceDetailsByPolicyPaymentModeAndSubscriptionType(
      SubscriptionTemplate subscriptionTemplate, long policyId, short paymentModeValue,
      short subscriptionType) {
    // Starts from an empty PriceDetails, which is returned unchanged when no entry matches the
    // policy id, payment mode value and subscription type together.
    PriceDetails priceDetails = new PriceDetails();
    for (Policy policy : subscriptionTemplate.getPolicies()) {
      if (policy.getPolicyId() == policyId) {
        for (PaymentMode paymentMode : policy.getPaymentModes()) {
          if (paymentModeValue == paymentMode.getValue()) {
            for (PriceDetails pd : paymentMode.getPricing()) {
              if (pd.getSubscriptionType() == subscriptionType) {
                priceDetails = pd;
                // break leaves only the pricing loop, so a match in a later payment mode or policy
                // replaces an earlier one and the last match wins.
                break;
              }
            }
          }
        }
      }
    }
    return priceDetails;
  }
}
