/*
 * Contract for managing subscription templates and the reads built on them. It covers
 * single-template persistence and lookups by id, by service name and parameter, or by subscription
 * type. It also covers bulk import together with plan templates, usage summaries per account and
 * optional project, and country details for a country code.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.PlanTemplate;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.payloads.CountryDetails;
import com.dorrerio.licensing.payloads.ServicesDetails;
import com.dorrerio.licensing.payloads.SubscriptionSummary;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Service for {@link SubscriptionTemplate}.
 *
 */
@Service
public interface SubscriptionTemplateService {

  SubscriptionTemplate saveTemplateSubscription(SubscriptionTemplate subscriptionTemplateObj);

  /**
   * Either argument may be null to leave that field unfiltered; when both are null every template
   * is returned.
   */
  List<SubscriptionTemplate> findSubscriptionTemplate(String serviceName, String parameter);

  SubscriptionTemplate getSubscriptionTemplateByServiceNameAndParameter(String productName,
      String productType);

  CountryDetails getCountryDetailsByCountryCode(String countryCode);
  
  List<SubscriptionTemplate> getAllSubscriptionTemplates();

  List<ServicesDetails> getAllServicesDetailsBySubscriptionType(short subscriptionType);

  void deleteBySubscriptionTemplateID(long templateID);

  void updateSubscriptionTemplateID(SubscriptionTemplate subscriptionTemplate);

  /**
   * project may be null to cover all of the account's active associations instead of one project.
   */
  List<SubscriptionSummary> getSubscriptionsSummary(String account, String project);

  List<SubscriptionTemplate> getSubscriptionsTemplatesBySubscriptionType(short subscriptionType);

  /**
   * Imports templates and plan templates in one call; the implementation also registers products
   * and prices with the payment gateway before saving.
   */
  void saveAll(List<SubscriptionTemplate> subscriptionTemplates, List<PlanTemplate> planTemplateList);

  SubscriptionTemplate getSubscriptionTemplateByTemplateId(long templateId);

  List<CountryDetails> getCountryDetailsList();
}
