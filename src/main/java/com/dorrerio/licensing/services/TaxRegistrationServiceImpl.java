/*
 * Spring service that saves tax registrations and looks one up by country code and state, passing
 * both calls straight to the repository. The lookup logs the fetched entity at debug level and
 * returns whatever the repository returns, without checking it.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.TaxRegistration;
import com.dorrerio.licensing.repository.TaxRegistrationRepository;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaxRegistrationServiceImpl implements TaxRegistrationService {

	private static final Logger logger = LogManager.getLogger(TaxRegistrationServiceImpl.class);

	@Autowired
	TaxRegistrationRepository taxRegistrationRepository;

	@Override
	public void save(TaxRegistration taxRegistration) {
		taxRegistrationRepository.save(taxRegistration);
	}

	@Override
	public TaxRegistration getTaxRegistrationByCCAndState(String countryCode, String state) {
		TaxRegistration taxRegistration = taxRegistrationRepository.getTaxRegistrationByCCAndState(countryCode, state);
		logger.debug("Get the tax registration by country code and state: {}.",taxRegistration);
		return taxRegistration;
		}

}
