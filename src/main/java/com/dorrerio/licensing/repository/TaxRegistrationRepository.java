/*
 * Looks up a tax registration by country code and state.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.TaxRegistration;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface TaxRegistrationRepository extends JpaRepository<TaxRegistration,Long>, JpaSpecificationExecutor<TaxRegistration> {

	/**
	 * Returns null when nothing matches; Spring throws if more than one registration shares the
	 * country code and state.
	 */
	@Transactional
	@Query(value = "select registration.* from TAXREGISTRATION"
	+ " registration  where registration.countryCode = ?1 and registration.state = ?2", nativeQuery = true)
	public TaxRegistration getTaxRegistrationByCCAndState(String countryCode, String state);
}
