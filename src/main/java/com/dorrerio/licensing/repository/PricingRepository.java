/*
 * Plain CRUD for price details keyed by Long id.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.PriceDetails;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PricingRepository extends JpaRepository<PriceDetails,Long> {

	
}
