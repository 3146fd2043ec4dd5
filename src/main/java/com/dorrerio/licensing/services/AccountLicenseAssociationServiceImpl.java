/*
 * Manages account-license associations on top of a JPA repository, working with invoice,
 * subscription-template and license-details services. For paid create-your-own plans, saving first
 * resolves a price for each requested service from its subscription template. It then computes the
 * renewal date and billing period from the configured billing cron, and generates and pays an
 * invoice, so the association is stored only when that payment did not fail. Cancellation groups
 * the requested services by license id and marks the matching license details cancelled, ending at
 * the next cron run. It cancels the whole association once all its licenses are cancelled, and the
 * free-trial path builds such a request and reuses that routine.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.entity.PaymentMode;
import com.dorrerio.licensing.entity.Policy;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.enums.AccountStatusEnum;
import com.dorrerio.licensing.enums.InvoiceStatusEnum;
import com.dorrerio.licensing.enums.PaymentModeEnum;
import com.dorrerio.licensing.enums.PlanTypeEnum;
import com.dorrerio.licensing.enums.SubscriptionTypeEnum;
import com.dorrerio.licensing.payloads.AccountDetails;
import com.dorrerio.licensing.payloads.CancelLicenseSubscriptionDetails;
import com.dorrerio.licensing.payloads.ServicesDetails;
import com.dorrerio.licensing.repository.AccountLicenseAssociationRepository;
import com.dorrerio.licensing.util.TokenManagement;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class AccountLicenseAssociationServiceImpl implements AccountLicenseAssociationService {
	
	private static final Logger logger = LogManager.getLogger(AccountLicenseAssociationServiceImpl.class);

	@Autowired
	AccountLicenseAssociationRepository accountLicenseRepository;
	
	@Autowired
	InvoiceService invoiceService;
	
	@Autowired
	SubscriptionTemplateService subscriptionTemplateService;
	
	@Autowired
	LicenseDetailsService licenseDetailsService;
	
	/**
	 * Cron expression whose next run times give the billing period boundaries and the end time of
	 * cancelled licenses.
	 */
	@Value("${billing-scheduler-cron}")
	private String billingSchedulerCron;
	
	/**
	 * Separator joining service name and parameter into one map key in cancelLicenseSubscription.
	 */
	private String delimeter = "@@";

	@Transactional
	@Override
	public AccountLicenseAssociation saveAccountAndLicenseDetails(AccountDetails accountDetails, AccountLicenseAssociation accountLicenseObj) throws Exception {
		
		logger.trace("Save account and License details.");
		
		// Only non-free-trial subscriptions on the create-your-own plan go through pricing and
		// payment, and every other case goes straight to the save below. Because of the
		// short-circuit, payment details are never read for free trials.
		if(accountDetails.getSubscriptionType() != SubscriptionTypeEnum.FREETRIAL.getVal() && accountDetails.getPaymentDetails().getPlanType() == PlanTypeEnum.CREATE_YOUR_OWN_PLAN.getVal()) {
			// Runs before the invoice is generated so the service details handed to
			// generateInvoice already carry template id, description, currency, price id and unit
			// price. It throws if any template or price is missing.
			fillRequiredFields(accountDetails);
			
			LocalDateTime currentDateTime = TokenManagement.getCurrentLocalDateTime();
			
			// get the next scheduler date time from the current dateTime based on cron expression
			LocalDateTime toDateTimeOfTheBilling = TokenManagement.getNextExecutionDateTimeOfCron(billingSchedulerCron, currentDateTime);
			
			// renew license date is the first day of the month one month ahead for monthly payment & one year ahead for annual payment. 
			long renewLicenseDate=0;
			// The payment mode here is read from the association, while pricing uses the one in
			// accountDetails. Going by the helper's name, a save on 15 March gives the first of
			// April for monthly or the first of next March for annual.
			if(accountLicenseObj.getPaymentMode() == PaymentModeEnum.ANNUALLY.getVal()) 
			renewLicenseDate = TokenManagement.getFirstDayOfTheMonthInMillis( currentDateTime.plusYears(1));
			else 
			renewLicenseDate = TokenManagement.getFirstDayOfTheMonthInMillis( currentDateTime.plusMonths(1));
			
			accountLicenseObj.setRenewLicenseDate(renewLicenseDate);
			
			// initialize the next invoice period only when the account does not have one yet
			if(accountLicenseObj.getAccount().getNextInvoiceFromDate() <= 0) {
				// The invoice below covers now up to the next cron run, and the stored next period
				// starts exactly where that one ends and runs to the following cron run.
				long nextFromDate = TokenManagement.getDateTimeToTimestamp(toDateTimeOfTheBilling);
				long nextToDate = TokenManagement.getNextExecutionDateTimeOfCronInMillis(billingSchedulerCron,toDateTimeOfTheBilling);
				accountLicenseObj.getAccount().setNextInvoiceFromDate(nextFromDate);
				accountLicenseObj.getAccount().setNextInvoiceToDate(nextToDate);
			}
			
			// No discount is applied to this first invoice.
			int discount=0;
			Invoice invoice = invoiceService.generateInvoice(accountDetails, discount,  currentDateTime, toDateTimeOfTheBilling);
			
			// Payment uses the customer's payment-provider id and the chosen payment method, and
			// passes the make-it-default flag through.
			invoice = invoiceService.payInvoice(accountDetails.getCustomerDetails().getPpCustomerId(), invoice, accountDetails.getPaymentDetails().getPaymentMethodId(), accountDetails.getPaymentDetails().isMakeItDefault());
			
			// The invoice is saved whether or not payment succeeded, and the status check follows.
			invoiceService.save(invoice);
			
			// A failed payment throws a checked Exception, so the association save below is never
			// reached.
			if(invoice.getInvoiceStatus() == InvoiceStatusEnum.FAILURE.getVal()) {
				logger.error("Payment of invoice is failed: {}.", invoice.getInvoiceId());
				throw new Exception("Payment of Invoice: "+invoice.getInvoiceId()+" failed.");
			}
		}
		
		// Reached for free trials, for other plan types and after a payment that did not fail.
		AccountLicenseAssociation accountLicenseAssociation = accountLicenseRepository.save(accountLicenseObj);
		
		logger.debug("Account license association is successfully saved: {}.", accountLicenseAssociation);
		return accountLicenseAssociation;
	}
	
	// fill the service details required fields
	private void fillRequiredFields(AccountDetails accountDetails) {
		
		// For each requested service, finds the template by service name and parameter. It then
		// searches policy, then payment mode, then price for the first price whose policy id,
		// payment-mode value and subscription type all match the request.
		for(ServicesDetails servicesDetails : accountDetails.getServicesDetails()) {
			
			SubscriptionTemplate subscriptionTemplate = subscriptionTemplateService.getSubscriptionTemplateByServiceNameAndParameter(servicesDetails.getServiceName(), servicesDetails.getParameter());
			
			if(subscriptionTemplate == null) {
				logger.error("Subscription template is not found.");
				throw new NullPointerException("No Subscription Found for the given service: "+servicesDetails.getServiceName()+" and parameter name: "+servicesDetails.getParameter());
			}
			
			PriceDetails priceDetails = null; 
			
			// The null checks at the top of each loop end the nested search once a price is found,
			// so the first match in template order wins.
			for(Policy policy : subscriptionTemplate.getPolicies()) {
				if(priceDetails != null)
					break;
				if(policy.getPolicyId() == servicesDetails.getPolicyId()) {
					for(PaymentMode paymentMode : policy.getPaymentModes()) {
						if(priceDetails != null)
							break;
						if(paymentMode.getValue() == accountDetails.getPaymentDetails().getPaymentMode()) {
							for(PriceDetails price:paymentMode.getPricing()) {
								if(priceDetails != null)
									break;
								if(price.getSubscriptionType() == accountDetails.getSubscriptionType()) {
									priceDetails = price;
									break;
								}
							}
						}
					}
				}
			}
			
			// A missing template or price is reported as a NullPointerException naming the lookup
			// keys, which aborts the whole save.
			if(priceDetails == null) {
				logger.error("Price details are not found.");
				throw new NullPointerException("Price Details not found for given policy Id: "+servicesDetails.getPolicyId()+", payment mode: "+accountDetails.getPaymentDetails().getPaymentMode()+" and subscription type: "+accountDetails.getSubscriptionType());
			}
			
			// These values are written into the caller's AccountDetails objects, changing the
			// request in place.
			servicesDetails.setPpTemplateId(subscriptionTemplate.getPpTemplateId());
			servicesDetails.setDescription(subscriptionTemplate.getDescription());
			servicesDetails.setCurrency(priceDetails.getCurrency());
			servicesDetails.setPpPriceId(priceDetails.getPpPriceId());
			servicesDetails.setUnitPrice(priceDetails.getUnitPrice());
			
			logger.debug("Service Details for fill the fields: {}.", servicesDetails);
		}
	}

	@Transactional
	@Override
	public void deleteByassociationId(long id) {
		accountLicenseRepository.deleteById(id);
		
	}
	

	@Override
	public List<AccountLicenseAssociation> getProjectAndAccount(String projectName, String accountName) {
		
		logger.trace("Get the project and account details.");

		// Builds a criteria query in which each non-null argument adds an equality filter. With
		// both arguments null, the empty conjunction matches every row.
		return accountLicenseRepository.findAll(new Specification<AccountLicenseAssociation>() {

			private static final long serialVersionUID = 1L;

			@Override
			public Predicate toPredicate(Root<AccountLicenseAssociation> root, CriteriaQuery<?> query,
					CriteriaBuilder criteriaBuilder) {
				List<Predicate> predicates = new ArrayList<>();
                
				if(projectName!=null) {
					// Attribute names are plain strings, so a renamed entity field only fails when
					// the query runs.
					predicates.add(criteriaBuilder.equal(root.get("projectName"), projectName));
				}
				
				if(accountName!=null) {
					predicates.add(criteriaBuilder.equal(root.get("accountName"), accountName));
				}
				
				logger.debug("Get the project and account while adding in predicates: {}.", predicates);
				
				return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));
			}});
	}

	@Override
	public AccountLicenseAssociation updateAccountDetails(AccountLicenseAssociation accountLicenseObj) {
		
		logger.trace("Updating the account details.");
		// Spring Data's save persists a new entity or merges an existing one, so this also inserts
		// an association that has no id yet.
		AccountLicenseAssociation accountLicenseAssociation = accountLicenseRepository.save(accountLicenseObj);
		
		logger.debug("Account is successfully updated: {}.", accountLicenseAssociation);
		return accountLicenseAssociation;
	}
	

	@Override
	public List<AccountLicenseAssociation> getAllAccountLicenseAssociation() {
		
		logger.trace("Getting all the account license association.");
		List<AccountLicenseAssociation> accountLicenseAssociationList = accountLicenseRepository.findAll();
		
		logger.debug("Fetched all the account license association: {}.", accountLicenseAssociationList);
		return accountLicenseAssociationList;
	}

	@Override
	public List<AccountLicenseAssociation> getALAForSubscriptionTypeWithAccountStatus(short subscriptionType,
			short accountStatus) {
		
		logger.trace("Getting account license association with given subscription type and account status.");
		// The repository returns an Optional, and an absent result becomes an empty, modifiable
		// list so callers never get null.
		List<AccountLicenseAssociation> accountLicenseAssociationList = accountLicenseRepository.findBySubscriptionTypeAndAccountStatus(subscriptionType, accountStatus).orElse(new ArrayList<>());
		
		logger.debug("Fetched all the account license association: {}.", accountLicenseAssociationList);
		return accountLicenseAssociationList;
	}

	@Override
	public List<AccountLicenseAssociation> getALAForGivenAccPrjSvcPrmStatus(String account, String project,
			short aclStatus, String service, String parameter, short lStatus, long registeredAfterTime, long currentTime) {
		
		logger.trace("Getting the account license association given by account,project,service,parameter and status.");
		// The repository result is copied into a new ArrayList, giving callers a list of their
		// own.
		List<AccountLicenseAssociation> accountLicenseAssociationList = new ArrayList<>(accountLicenseRepository.getALAForGivenAccPrjSvcPrmStatus(account,project,aclStatus,service,parameter,lStatus,registeredAfterTime,currentTime));
		
		logger.debug("Fetched the account license association given by account,project,service,parameter and status: {}", accountLicenseAssociationList);
		return accountLicenseAssociationList;
	}

	@Override
	public boolean cancelLicenseSubscription(CancelLicenseSubscriptionDetails cancelLicenseSubscriptionDetails) {

		try {
			logger.trace("Cancel the license subscription.");
			
			// Every license cancelled in this call gets the same end time, the next billing cron
			// run after now.
			long licenseEndTime = TokenManagement.getNextExecutionDateTimeOfCronInMillis(billingSchedulerCron,TokenManagement.getCurrentLocalDateTime());
			// Grouping by license id means each association is loaded and saved once, even when
			// several of its services are cancelled together.
			Map<String,List<ServicesDetails>> serviceDetailsMap = cancelLicenseSubscriptionDetails.getLicenseDetailsList().stream()
			.collect(Collectors.groupingBy(ServicesDetails::getCrLicenseId));
			
			for(Map.Entry<String,List<ServicesDetails>> serviceDetailsEntry : serviceDetailsMap.entrySet()) {
				
				// An unknown license id throws, which the catch below turns into false. Groups
				// processed earlier in the loop have already been passed to save by then.
				AccountLicenseAssociation accountLicenseAssociation = accountLicenseRepository.findByCrLicenseId(serviceDetailsEntry.getKey()).orElseThrow(() -> new Exception("No license found by given licenseId"));
				Map<String, LicenseDetails> licenseDetailsMap = new HashMap<>(); 
				// The key is service name, separator and parameter, so service "storage" with
				// parameter "size" gives "storage@@size".
				accountLicenseAssociation.getLicenseDetails().stream().forEach(l -> {
					licenseDetailsMap.put(l.getServiceName()+delimeter+l.getParameter(), l);
				});
				
				// Each requested service is expected to have a license detail under the same key
				// in this association.
				for(ServicesDetails serviceDetails: serviceDetailsEntry.getValue()) {
					LicenseDetails licenseDetails = licenseDetailsMap.get(serviceDetails.getServiceName()+delimeter+serviceDetails.getParameter());
					licenseDetails.setLicenseEndDate(licenseEndTime);
					licenseDetails.setLicenseStatus(AccountStatusEnum.CANCELLED.getVal());
				}
				
				// The association itself becomes cancelled only when every one of its licenses is
				// cancelled, including ones cancelled in earlier calls. Partial cancellation
				// leaves its status unchanged.
				boolean allInactive = accountLicenseAssociation.getLicenseDetails().stream().allMatch((l) -> l.getLicenseStatus() == AccountStatusEnum.CANCELLED.getVal());
				if(allInactive) {
					accountLicenseAssociation.setAccountStatus(AccountStatusEnum.CANCELLED.getVal());
				}
				
				logger.debug("Cancelled the license subscription for account license repository.");
				
				accountLicenseRepository.save(accountLicenseAssociation);
			}
			
			return true;
			
		} catch (Exception e) {
			logger.error("Exception during the cancel of the license subscription: {}.", e);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void cancelFreeLicenseSubscription(String accountName, String projectName, List<LicenseDetails> licenseDetailsList) {
		
		// Loads every active free-trial association, and filtering by account and project happens
		// in memory below.
		List<AccountLicenseAssociation> freeALAList = getALAForSubscriptionTypeWithAccountStatus(SubscriptionTypeEnum.FREETRIAL.getVal(), AccountStatusEnum.ACTIVE.getVal());
		
		List<ServicesDetails> freeServicesDetailsList = new ArrayList<>();
		
		// Holds service_parameter keys of the passed licenses, used to find free trials for the
		// same services.
		Set<String> licensePresentSet = new HashSet<>();
		for(LicenseDetails licenseDetails : licenseDetailsList) {
				licensePresentSet.add(licenseDetails.getServiceName()+"_"+licenseDetails.getParameter());
		}
		
		for(AccountLicenseAssociation freeALA : freeALAList) {
			// Only the free trials of the registering account and project are cancelled.
			if(!freeALA.getAccountName().equals(accountName) || !freeALA.getProjectName().equals(projectName))
				continue;
			for(LicenseDetails freeLicenseDetails: freeALA.getLicenseDetails()) {
				// Only free-trial licenses whose service and parameter match a passed license are
				// queued. Each request carries the license id so cancelLicenseSubscription can
				// load the owning association.
				if(licensePresentSet.contains(freeLicenseDetails.getServiceName()+"_"+freeLicenseDetails.getParameter())) {
					ServicesDetails freeServicesDetails = new ServicesDetails();
					freeServicesDetails.setServiceName(freeLicenseDetails.getServiceName());
					freeServicesDetails.setParameter(freeLicenseDetails.getParameter());
					freeServicesDetails.setPpTemplateId(String.valueOf(freeLicenseDetails.getTemplateId()));
					freeServicesDetails.setCrLicenseId(freeLicenseDetails.getCrLicenseId());
					freeServicesDetailsList.add(freeServicesDetails);
				}
			}
		}
		
		// The cancel call is skipped when nothing matched. Its boolean result is ignored, so a
		// failure shows only in the log.
		if(!freeServicesDetailsList.isEmpty()) {
			CancelLicenseSubscriptionDetails cancelLicenseSubscriptionDetails = new CancelLicenseSubscriptionDetails();
			cancelLicenseSubscriptionDetails.setLicenseDetailsList(freeServicesDetailsList);
			cancelLicenseSubscription(cancelLicenseSubscriptionDetails);
		}
		
	}
	
	@Override
	public Invoice generateInvoiceOnUserDemand(Account account) {
        List<AccountLicenseAssociation> accountLicenseAssociationList = this.getProjectAndAccount(account.getSaasProjectName(),account.getSaasAccountName()); 
        logger.debug("generateInvoiceOnUserDemand | Account License Association List : {}",accountLicenseAssociationList);
        // The billed period runs from the first day of the current month up to now, for all
        // associations of the account's project and account names.
        LocalDateTime toDate = TokenManagement.getCurrentLocalDateTime();
        LocalDateTime fromDate = TokenManagement.getFirstDayOfTheMonth(toDate);

        try {
            return invoiceService.processBillingOfAccountAndProject(account,accountLicenseAssociationList,fromDate,toDate,false);
        } catch (Exception e) {
            // Checked exceptions from billing are wrapped so this method keeps an unchecked
            // signature.
            throw new RuntimeException(e);
        }
    }

}
