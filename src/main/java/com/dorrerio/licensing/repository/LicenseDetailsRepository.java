/*
 * CRUD and Specification queries for license details keyed by Long id; no custom queries are
 * declared.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.LicenseDetails;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface LicenseDetailsRepository extends JpaRepository<LicenseDetails,Long>, JpaSpecificationExecutor<LicenseDetails>  {

}
