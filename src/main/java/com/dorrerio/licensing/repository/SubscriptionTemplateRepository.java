/*
 * Reads subscription templates, where one templateId or service and parameter pair can have
 * several versions and lookups return the highest version.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.SubscriptionTemplate;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface SubscriptionTemplateRepository extends JpaRepository<SubscriptionTemplate,Long>, JpaSpecificationExecutor<SubscriptionTemplate> {
	
	void deleteById(Long id);

	/**
	 * Picks the row with the greatest version for this templateId; null when none exist.
	 */
	@Query(value = "SELECT template.* FROM SUBSCRIPTIONTEMPLATE template WHERE template.templateId = ?1 ORDER BY version DESC limit 1", nativeQuery = true)
	public SubscriptionTemplate getSubscriptionTemplateByTemplateId(long templateId);
	
	/**
	 * Latest version for a service and parameter pair, chosen by descending version with limit 1.
	 */
	@Transactional
	@Query(value = "select template.* from SUBSCRIPTIONTEMPLATE"
	+ " template  where template.serviceName = ?1 and template.parameter = ?2"
	+ " order by version DESC limit 1", nativeQuery = true)
	public SubscriptionTemplate getSubscriptionTemplateByServiceNameAndParameter(String serviceName, String parameter);
	
	/**
	 * Lists every version of every template, lowest priority value first.
	 */
	@Query(value = "select template.* from SUBSCRIPTIONTEMPLATE template ORDER BY template.priority ASC", nativeQuery = true)
	public List<SubscriptionTemplate> getAllSubscriptionTemplates();
}
