/*
 * CRUD and Specification queries for plan templates keyed by Long id, with no custom methods.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.PlanTemplate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface PlanTemplateRepository extends JpaRepository<PlanTemplate,Long>, JpaSpecificationExecutor<PlanTemplate>  {

}
