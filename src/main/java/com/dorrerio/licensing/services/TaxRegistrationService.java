/*
 * Contract for storing tax registrations and fetching one by country code and state.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.TaxRegistration;

import org.springframework.stereotype.Service;

@Service
public interface TaxRegistrationService {

  public void save(TaxRegistration taxRegistration);
  public TaxRegistration getTaxRegistrationByCCAndState(String countryCode, String state);
}
