/*
 * Manages subscription templates and a country list for the licensing service. Reads go through
 * SubscriptionTemplateRepository directly, through a JPA Specification, or after in-memory
 * filtering that keeps the highest version per service name and parameter. Bulk saving first
 * registers each template and its non-trial prices with PaymentGatewayService, then persists it,
 * then inserts plan templates that are not stored yet. Subscription summaries are built from
 * active account license associations. Country details are read once from a classpath JSON file
 * into a list and a code-keyed map, which the two synchronized country methods share.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.entity.PaymentMode;
import com.dorrerio.licensing.entity.PlanTemplate;
import com.dorrerio.licensing.entity.Policy;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.enums.AccountStatusEnum;
import com.dorrerio.licensing.enums.PlanTypeEnum;
import com.dorrerio.licensing.enums.SubscriptionTypeEnum;
import com.dorrerio.licensing.exceptions.NotFound;
import com.dorrerio.licensing.payloads.CountryDetails;
import com.dorrerio.licensing.payloads.ServicesDetails;
import com.dorrerio.licensing.payloads.SubscriptionSummary;
import com.dorrerio.licensing.payloads.SubscriptionTemplateRoot;
import com.dorrerio.licensing.repository.AccountLicenseAssociationRepository;
import com.dorrerio.licensing.repository.PlanTemplateRepository;
import com.dorrerio.licensing.repository.SubscriptionTemplateRepository;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionTemplateServiceImpl implements SubscriptionTemplateService {

  private static final Logger logger = LogManager.getLogger(SubscriptionTemplateServiceImpl.class);

  @Autowired private SubscriptionTemplateRepository subscriptionTemplateRepository;

  @Autowired private PlanTemplateRepository planTemplateRepository;

  @Autowired private PaymentGatewayService paymentGatewayService;

  @Autowired
  AccountLicenseAssociationRepository accountLicenseAssociationRepository;


  /**
   * Lazily filled cache of countries from /country.json. It stays empty until
   * getCountryDetailsList loads it, and remains empty after a failed read so that a later call
   * retries.
   */
  private List<CountryDetails> countryDetailsList = new ArrayList<>();
  /**
   * Country code lookup filled by the same load; if two entries share a code, the later one in the
   * file wins.
   */
  private Map<String, CountryDetails> countryDetailsMap = new HashMap<>();
  
  SubscriptionTemplateServiceImpl(SubscriptionTemplateRepository subscriptionTemplateRepository) {
    this.subscriptionTemplateRepository = subscriptionTemplateRepository;
  }
  
  public SubscriptionTemplate saveTemplateSubscription(SubscriptionTemplate subscriptionTemplateObj) {
    return subscriptionTemplateRepository.save(subscriptionTemplateObj);
  }
  
  @Transactional
  public void deleteBySubscriptionTemplateID(long templateID) {
    subscriptionTemplateRepository.deleteById(templateID);
  }
  
  public List<SubscriptionTemplate> findSubscriptionTemplate(String serviceName,String parameter){
    logger.trace("Finding the subscription template.");
    // With no filter at all, every template is returned without building a Specification.
    if(serviceName == null && parameter == null) return subscriptionTemplateRepository.findAll();

   // Each non-null argument adds an equality predicate and the predicates are ANDed. For example,
   // a serviceName with a null parameter matches every parameter of that service.
   return subscriptionTemplateRepository.findAll(new Specification<SubscriptionTemplate>(){
      
      private static final long serialVersionUID = 1L;
      
      public Predicate toPredicate(Root<SubscriptionTemplate> root, CriteriaQuery<?> query,
          CriteriaBuilder criteriaBuilder) {
         List<Predicate> predicates = new ArrayList<>();
          
          if(serviceName != null) {
              predicates.add(criteriaBuilder.equal(root.get("serviceName"), serviceName));
              }
           if(parameter != null) {
             predicates.add(criteriaBuilder.equal(root.get("parameter"), parameter));
          }
          logger.debug("Predicates are added in finding the subscription template: {}.", predicates);
          return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));
      }
      });
      
  }
  
  public void updateSubscriptionTemplateID(SubscriptionTemplate subscriptionTemplate) {
    // saveAndFlush pushes the change to the database at once instead of waiting for the end of a
    // transaction.
    subscriptionTemplateRepository.saveAndFlush(subscriptionTemplate);
  }
  
  public List<SubscriptionSummary> getSubscriptionsSummary(String account, String project) {
    logger.trace("Getting the subscription summary.");
    List<AccountLicenseAssociation> accountLicenseList = null;
    // A non-null project narrows the active associations to that project; otherwise all active
    // associations of the account are used.
    if(project != null) {
      accountLicenseList = accountLicenseAssociationRepository.getSubscriptionSummaryFromAccountNameAndProjectViaStatus(account, project, AccountStatusEnum.ACTIVE.getVal());
    }else {
      accountLicenseList = accountLicenseAssociationRepository.getSubscriptionSummaryFromAccountNameViaStatus(account, AccountStatusEnum.ACTIVE.getVal());
    }
    
    // Only a null result raises NotFound; an empty list produces an empty summary.
    if (accountLicenseList == null) {
      throw new NotFound(
          "The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
    }
    
    List<SubscriptionSummary> subscriptionSummaryList = new ArrayList<>();
    SubscriptionSummary subscriptionSummary = null;
    for(AccountLicenseAssociation obj : accountLicenseList) {
      for(LicenseDetails licenseDetailObj : obj.getLicenseDetails()) {
        // Cancelled and expired licenses are left out; every other status yields one summary row
        // per license.
        if (!(licenseDetailObj.getLicenseStatus() == AccountStatusEnum.CANCELLED.getVal() || licenseDetailObj.getLicenseStatus() == AccountStatusEnum.EXPIRED.getVal()) ) {
          double creditsConsumed = licenseDetailObj.getConsumedCredits();
          double overUsageCreditsConsumed = 0;
          // Only create-your-own plans split consumption at the credit limit. With 120 consumed
          // and 100 total, usage becomes 100 and over-usage 20. Other plan types report the full
          // consumption with zero over-usage.
          if(obj.getPlanType() == PlanTypeEnum.CREATE_YOUR_OWN_PLAN.getVal()) {
            if(creditsConsumed > licenseDetailObj.getTotalCredits()) {
              creditsConsumed = licenseDetailObj.getTotalCredits();
              overUsageCreditsConsumed = licenseDetailObj.getConsumedCredits() - licenseDetailObj.getTotalCredits();
            }
          }
          
          subscriptionSummary = new SubscriptionSummary();
          
          subscriptionSummary.setParameter(licenseDetailObj.getParameter());
          subscriptionSummary.setLicenseModel(licenseDetailObj.getLicenseModel());
          subscriptionSummary.setDescription(obj.getDescription());
          subscriptionSummary.setExpiry(licenseDetailObj.getLicenseEndDate());
          subscriptionSummary.setServiceName(licenseDetailObj.getServiceName());
          subscriptionSummary.setProjectName(obj.getProjectName());
          subscriptionSummary.setStart(licenseDetailObj.getLicenseStartDate());
          subscriptionSummary.setSubscriptionType(obj.getSubscriptionType());
          subscriptionSummary.setLicenseStatus(licenseDetailObj.getLicenseStatus());
          subscriptionSummary.setUsage(creditsConsumed);
          subscriptionSummary.setOverUsage(overUsageCreditsConsumed);
          subscriptionSummary.setThreshold(licenseDetailObj.getTotalCredits());
          subscriptionSummary.setPaymentMode(obj.getPaymentMode());
          subscriptionSummary.setPlanType(obj.getPlanType());
          subscriptionSummary.setLicenseId(licenseDetailObj.getCrLicenseId());
          
          subscriptionSummaryList.add(subscriptionSummary);
        }
      }
    }
    logger.debug("Subscription summary is added successfully.");
      // Sort all summary
      Collections.sort(subscriptionSummaryList, Comparator.comparing(SubscriptionSummary::getStart)
          .reversed());
      
      // The rows are ordered by license start date, newest first, because the comparator above is
      // reversed.
      return subscriptionSummaryList;
  }

  public List<SubscriptionTemplate> getSubscriptionsTemplatesBySubscriptionType(
      short subscriptionType) {
    logger.trace("Get the subscriptions templates by subscription type.");
    if(subscriptionType < 0 && subscriptionType > 2) {
      throw new NotFound(
          "The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
    }
    // Keeps the templates that have at least one price of the requested type in any policy and
    // payment mode. It then reduces them to the latest version per service and parameter and sorts
    // by ascending priority. Because filtering runs before version selection, an older version is
    // returned when only it offers the type.
    List<SubscriptionTemplate> subscriptionTemplates =
        subscriptionTemplateRepository.getAllSubscriptionTemplates();
    List<SubscriptionTemplate> shortlistedSubscriptionTemplates =
        getSubscriptionTemplateLatestVersion(subscriptionTemplates.stream()
            .filter(st -> st.getPolicies().stream()
                .anyMatch(pl -> pl.getPaymentModes().stream()
                    .anyMatch(pm -> pm.getPricing().stream()
                        .anyMatch(pr -> pr.getSubscriptionType() == subscriptionType))))
            .collect(Collectors.toList()));
    logger.debug("Shortlisted Subscription template is successfully added.");
    return shortlistedSubscriptionTemplates.stream()
        .sorted(Comparator.comparingInt(SubscriptionTemplate::getPriority))
        .collect(Collectors.toList());
  }

  /**
   * Groups templates by service name and parameter joined with '@' and keeps the highest version
   * from each group. For example, versions 1 and 3 of one pair yield only version 3. Every group
   * has at least one member, so max always finds one. The output order follows the HashMap keys,
   * which is why the caller sorts afterwards.
   */
  private List<SubscriptionTemplate> getSubscriptionTemplateLatestVersion(
      List<SubscriptionTemplate> subscriptionTemplateList) {
    List<SubscriptionTemplate> subscriptionTemplateListWithLatestVersion = new ArrayList<>();
    Map<String, List<SubscriptionTemplate>> stlMapGroupedByServiceAndParameterName = subscriptionTemplateList
        .stream().collect(
            Collectors.groupingBy(st -> st.getServiceName() + "@" + st.getParameter()));
    for (String key : stlMapGroupedByServiceAndParameterName.keySet()) {
      subscriptionTemplateListWithLatestVersion
          .add(stlMapGroupedByServiceAndParameterName.get(key).stream()
              .max(Comparator.comparing(SubscriptionTemplate::getVersion)).get());
    }
    return subscriptionTemplateListWithLatestVersion;
  }

  @Override
  @Transactional
  public void saveAll(List<SubscriptionTemplate> subscriptionTemplates,
      List<PlanTemplate> planTemplateList) {
    // The templates are then reduced to one per template id. On a clash the higher version is
    // kept, and with equal versions the later one in the list wins.
    logger.trace("Save all subscription template and plan template list");
    // Filtering the latest version of templates.
    subscriptionTemplates = subscriptionTemplates.stream().collect(
        Collectors.toMap(SubscriptionTemplate::getTemplateId, Function.identity(),
            (st1, st2) -> st1.getVersion() > st2.getVersion() ? st1 : st2))
        .values().stream().collect(Collectors.toList());
    for (SubscriptionTemplate subscriptionTemplate : subscriptionTemplates) {
      // The template returned by the gateway lookup or creation replaces the input. That returned
      // object is what receives the price ids and gets saved.
      subscriptionTemplate = registerSubscriptionsAtPaymentGateway(subscriptionTemplate);
      subscriptionTemplate = registerPricingAtPaymentGateway(subscriptionTemplate);
      subscriptionTemplateRepository.save(subscriptionTemplate);
    }
    logger.debug("Save all the subscription template in subscription template repository: {}.", subscriptionTemplateRepository);
    // Plan templates are insert-only: an id already stored is left untouched, and only unknown ids
    // are saved.
    for (PlanTemplate planTemplate : planTemplateList) {
      planTemplateRepository.findById(planTemplate.getPlanId())
          .orElseGet(() -> planTemplateRepository.save(planTemplate));
    }
  }

  @Override
  public synchronized List<CountryDetails> getCountryDetailsList() {
    logger.trace("Getting the country list.");
    // The file is loaded only while the list is empty. Because the method is synchronized, two
    // callers cannot load it and fill the map at the same time.
    if (this.countryDetailsList.isEmpty()) {
      ObjectMapper mapper = new ObjectMapper();
      TypeReference<SubscriptionTemplateRoot> typeReference =
          new TypeReference<SubscriptionTemplateRoot>() {
            // single object mapping
          };

      // The leading slash makes the resource name absolute, so it is looked up from the classpath
      // root rather than next to the class's package.
      InputStream inputStream =
          TypeReference.class.getResourceAsStream("/country.json");
      try {

        SubscriptionTemplateRoot data = mapper.readValue(inputStream, typeReference);
        countryDetailsList = data.getCountries();
        for (CountryDetails countryDetails : countryDetailsList) {
          countryDetailsMap.put(countryDetails.getCountryCode(), countryDetails);
        }

      } catch (IOException e) {
        // A read failure is only logged; the method then returns the still-empty list and a later
        // call tries again.
        logger.error("IO Exception: {}.",e);
      }
    }
    logger.debug("Get the country detailed list: {}.",countryDetailsList);
    return countryDetailsList;
  }

  @Override
  public synchronized CountryDetails getCountryDetailsByCountryCode(String countryCode) {
    // Uses the same instance lock as getCountryDetailsList and calls it to fill the map on first
    // use. A code that is not in the map returns null.
    if (countryDetailsMap.isEmpty()) {
      getCountryDetailsList();
    }
    logger.debug("Country code is found: {}.",countryCode);
    return countryDetailsMap.get(countryCode);
  }

  private SubscriptionTemplate registerSubscriptionsAtPaymentGateway(
      SubscriptionTemplate subscriptionTemplate) {
    // Asks the gateway for an existing product first and creates one only when none is found, so
    // repeated imports reuse the product. The gateway's object is returned in place of the
    // argument.
    SubscriptionTemplate subscriptionTemplateFromPG =
        paymentGatewayService.getProduct(subscriptionTemplate);
    if (subscriptionTemplateFromPG == null) {
      logger.trace("Creating the registration subscription at payment gateway.");
      subscriptionTemplateFromPG = paymentGatewayService.createProduct(subscriptionTemplate);
      logger.debug("Registered is successfully done at payment gateway: {}.", subscriptionTemplate);
    }
    return subscriptionTemplateFromPG;
  }

  private SubscriptionTemplate registerPricingAtPaymentGateway(
      SubscriptionTemplate subscriptionTemplate) {
    logger.trace("Register the pricing at payment gateway.");
    for (Policy policy : subscriptionTemplate.getPolicies()) {
      for (PaymentMode paymentMode : policy.getPaymentModes()) {
        for (PriceDetails priceDetails : paymentMode.getPricing()) {
          // Free-trial prices are not registered, and their ppPriceId and ppAddOnPriceId are left
          // as they were.
          if (priceDetails.getSubscriptionType() != SubscriptionTypeEnum.FREETRIAL.getVal()) {
            // Each paid price needs two gateway prices: the base one (flag false) and the add-on
            // one (flag true). Each is looked up first and created only if missing.
            String ppPriceId = paymentGatewayService.getPricing(subscriptionTemplate, paymentMode,
                priceDetails, false);
            if (ppPriceId == null) {
              ppPriceId = paymentGatewayService.createPricing(subscriptionTemplate, policy,
                  paymentMode, priceDetails, false);
            }
            // The ids are written into the PriceDetails held by the template, so saving the
            // returned template persists them.
            priceDetails.setPpPriceId(ppPriceId);
            String ppAddOnPriceId = paymentGatewayService.getPricing(subscriptionTemplate,
                paymentMode, priceDetails, true);
            if (ppAddOnPriceId == null) {
              ppAddOnPriceId = paymentGatewayService.createPricing(subscriptionTemplate, policy,
                  paymentMode, priceDetails, true);
            }
            priceDetails.setPpAddOnPriceId(ppAddOnPriceId);
          }
        }
      }
    }
    logger.debug("Registered the pricing at payment gateway with using subscription template: {}.", subscriptionTemplate);
    // The same template object is returned, changed in place.
    return subscriptionTemplate;
  }

  public List<SubscriptionTemplate> getAllSubscriptionTemplates() {
    logger.trace("Getting the subscription template.");
    List<SubscriptionTemplate> subscriptionTemplateList = subscriptionTemplateRepository.getAllSubscriptionTemplates();
    logger.debug("Fetched all the subscription template: {}.", subscriptionTemplateList);
    return subscriptionTemplateList;
  }

  public SubscriptionTemplate getSubscriptionTemplateByServiceNameAndParameter(String serviceName,
      String parameter) {
    logger.debug("Get the subscription template by service name: {} and parameter: {}.", serviceName, parameter);
    return subscriptionTemplateRepository.getSubscriptionTemplateByServiceNameAndParameter(serviceName, parameter);
  }

  @Override
  public List<ServicesDetails> getAllServicesDetailsBySubscriptionType(short subscriptionType) {
    logger.trace("Get all services details by subscription type.");
    List<ServicesDetails> servicesDetailsList = new ArrayList<>();
    // Holds the service name and parameter pairs, joined by '_', that have already been emitted.
    // Each pair therefore yields at most one ServicesDetails, taken from the first matching price
    // in repository order.
    Set<String> visited = new HashSet<>();
    List<SubscriptionTemplate> subscriptionTemplates = subscriptionTemplateRepository.getAllSubscriptionTemplates();
    for (SubscriptionTemplate subscriptionTemplate : subscriptionTemplates) {
      // Null or empty policy, payment mode and pricing collections are skipped rather than
      // iterated.
      if (subscriptionTemplate.getPolicies() != null && !subscriptionTemplate.getPolicies().isEmpty()) {
        for (Policy policy : subscriptionTemplate.getPolicies()) {
          if (policy.getPaymentModes() != null && !policy.getPaymentModes().isEmpty()) {
            for (PaymentMode paymentMode : policy.getPaymentModes()) {
              if (paymentMode.getPricing() != null && !paymentMode.getPricing().isEmpty()) {
                for (PriceDetails priceDetails : paymentMode.getPricing()) {
                  if (!visited.contains(subscriptionTemplate.getServiceName() + '_' + subscriptionTemplate.getParameter()) && priceDetails.getSubscriptionType() == subscriptionType) {
                    visited.add(subscriptionTemplate.getServiceName() + '_' + subscriptionTemplate.getParameter());
                    ServicesDetails servicesDetails = new ServicesDetails(subscriptionTemplate.getServiceName(), subscriptionTemplate.getParameter(), priceDetails.getUnits(), policy.getPolicyId());
                    servicesDetailsList.add(servicesDetails);
                    // break ends only the pricing loop. The visited check is what stops later
                    // payment modes and policies of the same service and parameter from adding it
                    // again.
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
    logger.debug("Get all the details by subscription type: {}.",servicesDetailsList);
    return servicesDetailsList;
  }
  
  public SubscriptionTemplate getSubscriptionTemplateByTemplateId(long templateId) {
    SubscriptionTemplate subscriptionTemplate = subscriptionTemplateRepository.getSubscriptionTemplateByTemplateId(templateId);
    logger.debug("Get the subscription template by template id: {}.",subscriptionTemplate);
    return subscriptionTemplate;
  }
}
