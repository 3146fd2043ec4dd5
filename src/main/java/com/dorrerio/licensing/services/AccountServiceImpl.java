/*
 * Manages customer accounts for licensing. Accounts are looked up by account name, project name
 * and email, linked to a payment gateway customer, and given a tax registration for their country
 * and state. Creating or updating an account may call the gateway and the tax registration service
 * before the row is saved. Deleting an account clears its gateway cards, removes its dependent
 * rows in one transaction and leaves a DeletedAccount record. cleanDeletedAccount later uses that
 * record to remove the gateway customer once the record is more than a year old.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.DeletedAccount;
import com.dorrerio.licensing.entity.TaxRegistration;
import com.dorrerio.licensing.enums.SubscriptionTypeEnum;
import com.dorrerio.licensing.payloads.CardDetails;
import com.dorrerio.licensing.payloads.CheckoutSessionDetails;
import com.dorrerio.licensing.payloads.CountryDetails;
import com.dorrerio.licensing.repository.AccountRepository;
import com.dorrerio.licensing.repository.AggregatedConsumptionRepository;
import com.dorrerio.licensing.repository.ConsumptionRepository;
import com.dorrerio.licensing.repository.DeleteAccountRepository;
import com.dorrerio.licensing.repository.DeletedAccountRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountServiceImpl implements AccountService {

	private static final Logger logger = LogManager.getLogger(AccountServiceImpl.class);

	@Autowired
	PaymentGatewayService paymentGatewayService;

	@Autowired
	TaxRegistrationService taxRegistrationService;

	@Autowired
	AccountRepository accountRepository;

	@Autowired
	DeleteAccountRepository deleteAccountRepository;

	@Autowired
	SubscriptionTemplateService subscriptionTemplateService;
	
	@Autowired
	ConsumptionRepository consumptionRepository;
	
	@Autowired
	AggregatedConsumptionRepository aggregatedConsumptionRepository;
	
	@Autowired
	DeletedAccountRepository deletedAccountRepository;

	@Override
	public void save(Account account) {

		logger.trace("Saving the account.");

		accountRepository.save(account);
	}

	@Override
	public List<Account> getAllAccounts() {

		logger.trace("Getting all the account.");

		List<Account> accountList = accountRepository.findAll();

		logger.debug("Fetched all the account: {}.", accountList);

		return accountList;
	}

	@Override
	public Account getAccount(long accountId) {

		logger.trace("Information of account.");

		// Optional.get throws NoSuchElementException when no account has this id, so callers get
		// an exception rather than null.
		Account account = accountRepository.findById(accountId).get();

		logger.debug("Account is successfully fetched: {}.", account);

		return account;
	}

	@Override
	public Account getAccountByAccPrjAndEmail(Account account) {

		logger.trace("Get account by account project and email.");

		// Only the three lookup fields of the argument are read, and the result is null when no
		// account matches.
		Account accountFetched = accountRepository.findByAccountProjectAndEmail(account.getSaasAccountName(),
				account.getSaasProjectName(), account.getSaasEmail());

		logger.debug("Information is successfully fetched by account project and email: {}", accountFetched);

		return accountFetched;
	}

	/**
	 * synchronized makes concurrent calls on this bean run one at a time, so the lookup and the
	 * save below are not interleaved with another create through this instance.
	 */
	@Override
	public synchronized Account createAccount(Account account) {

		logger.trace("Creating the account.");

		Account accountFetched = accountRepository.findByAccountProjectAndEmail(account.getSaasAccountName(),
				account.getSaasProjectName(), account.getSaasEmail());

		// Copying the stored id makes the save below update the existing row instead of inserting
		// a second one, and a known gateway customer id is carried over. For example, a stored row
		// with id 7 and a customer id gives the incoming account id 7 and that customer id, no
		// gateway call is made, and row 7 is overwritten.
		if (accountFetched != null) {

			account.setId(accountFetched.getId());

			if (accountFetched.getPpCustomerId() != null)
				account.setPpCustomerId(accountFetched.getPpCustomerId());
		}

		// A gateway customer is created only when none is known yet and the subscription is not a
		// free trial; a free-trial account is saved without one.
		if (accountFetched == null || accountFetched.getPpCustomerId() == null) {

			if (account.getSubscriptionType() != SubscriptionTypeEnum.FREETRIAL.getVal()) {

				account = paymentGatewayService.createCustomer(account);
			}

		} else if (accountFetched != null && accountFetched.getPpCustomerId() == null) {

			account = paymentGatewayService.createCustomer(account);
		}

		// Unlike updateAccount, which always calls handleTaxRegistration, this skips it when
		// either country or state is missing.
		if (account.getCountry() != null && account.getState() != null) {

			handleTaxRegistration(account.getCountry(), account.getState());
		}

		Account createdAccount = accountRepository.save(account);

		logger.debug("Account is successfully created: {}.", createdAccount);

		return createdAccount;
	}

	/**
	 * Handle tax registration.
	 * 
	 * @param countryCode
	 * @param stateCode
	 */
	private void handleTaxRegistration(String countryCode, String stateCode) {

		logger.trace("Handling the tax registration.");

		CountryDetails countryDetails = subscriptionTemplateService.getCountryDetailsByCountryCode(countryCode);

		TaxRegistration taxRegistration = null;

		// The country's flags decide the lookup key. With automatic tax and a required state, the
		// registration is looked up by country and state; otherwise it is looked up by country
		// with an empty state. For example, automatic tax, a required state and state CA look up
		// the pair (country, CA). If nothing is found, a gateway registration is created and
		// stored with state CA.
		if (countryDetails.isAutomaticTax() && countryDetails.isStateNeeded()) {

			taxRegistration = taxRegistrationService.getTaxRegistrationByCCAndState(countryCode, stateCode);

		} else {

			taxRegistration = taxRegistrationService.getTaxRegistrationByCCAndState(countryCode, "");
		}

		logger.debug("Tax registration is successfully created: {}.", taxRegistration);

		// Only a missing registration triggers a gateway call, so later accounts with the same
		// lookup key reuse the stored registration id.
		if (taxRegistration == null) {

			logger.trace("Create the new tax registration.");

			String registrationId = paymentGatewayService.createRegistration(countryDetails.getCountry(), countryCode,
					stateCode, countryDetails.isAutomaticTax(), countryDetails.getTax());

			taxRegistration = new TaxRegistration();
			taxRegistration.setCountryCode(countryCode);
			// The state is stored only for countries that need one; otherwise the empty string is
			// stored, matching the key used by the country-only lookup.
			taxRegistration.setState(countryDetails.isStateNeeded() ? stateCode : "");
			taxRegistration.setRegistrationId(registrationId);

			taxRegistrationService.save(taxRegistration);
		}
	}

	@Override
	public Account updateAccount(Account account) {

		logger.trace("Updating the account.");

		Account accountFetched = accountRepository.findByAccountProjectAndEmail(account.getSaasAccountName(),
				account.getSaasProjectName(), account.getSaasEmail());

		// A known account has its id copied and its gateway customer updated. An unknown one goes
		// through createAccount, and the same object is then saved again below.
		if (accountFetched != null) {

			account.setId(accountFetched.getId());

			account = paymentGatewayService.updateCustomer(account);

			logger.debug("Account is updated: {}.", account);

		} else {

			createAccount(account);
		}

		handleTaxRegistration(account.getCountry(), account.getState());

		return accountRepository.save(account);
	}

	@Override
	public Account getAccountByPPCustomerId(String ppCustomerId) {

		logger.trace("Getting the account by ppCustomerId.");

		Account account = accountRepository.getByPPCustomerId(ppCustomerId);

		logger.debug("Get the account by PPCustomerId: {}.", account);

		return account;
	}

	@Override
	public List<Account> findAllAccountsByInvoiceFromAndToDate(long fromDate, long toDate) {

		logger.trace("Finding the account by invoice from and to date.");

		List<Account> accountList = accountRepository.findByInvoiceFromAndToDate(fromDate, toDate);

		logger.debug("Find all the account by invoice: {}.", accountList);

		return accountList;
	}

	@Override
	public List<CardDetails> getAccountCards(final Account account) {

		logger.trace("Getting the cards: {}.", account);

		List<CardDetails> cardDetailsList = new ArrayList<>();

		Account accountFetched = accountRepository.findByAccountProjectAndEmail(account.getSaasAccountName(),
				account.getSaasProjectName(), account.getSaasEmail());

		// Without a stored account or a gateway customer id, the gateway is not called and an
		// empty list is returned.
		if (accountFetched != null && accountFetched.getPpCustomerId() != null) {

			cardDetailsList = paymentGatewayService.getCards(accountFetched.getPpCustomerId());

			logger.debug("Card details list are successfully fetched: {}.", cardDetailsList);
		}

		return cardDetailsList;
	}

	@Override
	public CheckoutSessionDetails createCheckoutSession(CheckoutSessionDetails checkoutSessionDetails) {

		logger.trace("Creating the checkout session.");

		checkoutSessionDetails = paymentGatewayService.createCheckoutSession(checkoutSessionDetails);

		logger.debug("Checkout session is successfully created: {}.", checkoutSessionDetails);

		return checkoutSessionDetails;
	}

	@Transactional
	@Override
    public void deleteAccountAndDependencies(Account account) {
        if (account == null) {    
            logger.error("Input account is null.");   
            throw new IllegalArgumentException("Account cannot be null.");
        }

        // The stored row, not the argument, supplies the names and customer id used below. A
        // missing row, or a row missing its name or project, aborts the method before anything is
        // changed.
        Account accountFetchFromDb = accountRepository.findByAccountProjectAndEmail(account.getSaasAccountName(), account.getSaasProjectName(), account.getSaasEmail());
        if (accountFetchFromDb == null || accountFetchFromDb.getSaasAccountName() == null || accountFetchFromDb.getSaasProjectName() == null) {
            logger.error("Account not found in the database for name: {}, project: {}", account.getSaasAccountName(), account.getSaasProjectName());
            throw new RuntimeException("Account not found in the database.");
        }
        
        // Cards are removed at the gateway before the database work starts, and a later rollback
        // of this transaction does not reach the gateway.
        if(accountFetchFromDb.getPpCustomerId() != null) {
            paymentGatewayService.deleteCustomerAllCards(accountFetchFromDb.getPpCustomerId());
        }

        String accountName = accountFetchFromDb.getSaasAccountName();
        String projectName = accountFetchFromDb.getSaasProjectName();
        // The id is looked up again by name and project alone, and every delete below uses this id
        // rather than the fetched entity.
        Long accountId = accountRepository.findAccountIdByNameAndProject(accountName, projectName);

        if (accountId == null) {
            logger.warn("Account ID not found for given account name and project.");
            throw new RuntimeException("Account ID not found.");
        }

        logger.info("Deleting dependencies for account ID: {}", accountId);

        // Rows that refer to the account are deleted before the account row itself. The licence
        // detail ids are read first so they can still be passed to deleteFromLicensedetails after
        // the association rows are removed.
        try {
            List<Long> licensedetailsIds = deleteAccountRepository.getLicensedetailsIds(accountId);
            deleteAccountRepository.deleteFromAccountLicenseAssociationLicensedetails(accountId);
            deleteAccountRepository.deleteFromLicensedetails(licensedetailsIds);
            deleteAccountRepository.deleteFromAccountLicenseAssociation(accountId);
            deleteAccountRepository.deleteFromPaymentInstrument(accountId);
            deleteAccountRepository.deleteFromApplicableAccounts(accountId);
            deleteAccountRepository.deleteFromInvoice(accountId);

            // Consumption rows are keyed by account and project names rather than id, and each of
            // these deletes runs only when its lookup finds at least one row.
            if (!aggregatedConsumptionRepository.getFeedByAccountNameProjectNameInAggregatedConsumption(accountName, projectName).isEmpty()) {
                deleteAccountRepository.deleteFromAggregatedConsumption(accountName, projectName);
            }
            if (!consumptionRepository.findFeedByAccountNameProjectNameInConsumptions(accountName, projectName).isEmpty()) {
                deleteAccountRepository.deleteFromConsumptions(accountName, projectName);
            }
            accountRepository.deleteById(accountId);
            logger.info("Successfully deleted account with ID: {}", accountId);       
            
            // The DeletedAccount record keeps the names and the gateway customer id so
            // cleanDeletedAccount can remove the customer later, and its date starts the one-year
            // wait counted there.
            DeletedAccount accountDeleted = new DeletedAccount();
            accountDeleted.setSaasAccountName(accountFetchFromDb.getSaasAccountName());
            accountDeleted.setSaasProjectName(accountFetchFromDb.getSaasProjectName());
            accountDeleted.setPpCustomerId(accountFetchFromDb.getPpCustomerId());
            accountDeleted.setReason(null);
            LocalDateTime localDateTime = LocalDateTime.now();
            accountDeleted.setDate(localDateTime);
            
            deletedAccountRepository.save(accountDeleted);
           
            logger.info("After deleting the account information is stored.");
            
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException, which under Spring's default rule
            // rolls back the whole transaction, including the account row delete.
            logger.error("Error occurred while deleting account and dependencies: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to delete account and dependencies.", e);
        }
    }

	@Override
	public void cleanDeletedAccount() {
	    logger.info("Starting cleanDeletedAccount method to remove old deleted accounts.");
	    
	    // For example, at a run time T, a record saved thirteen months before T is selected and
	    // one saved eleven months before T is not.
	    LocalDateTime oneYearAgo = LocalDateTime.now().minusYears(1);
	    List<DeletedAccount> oldDeletedAccounts = deletedAccountRepository.findByDateBefore(oneYearAgo);

	    logger.debug("Found {} old deleted accounts to process.", oldDeletedAccounts.size());

	    for (DeletedAccount account : oldDeletedAccounts) {
	        try {
	            // A null or empty customer id skips the gateway call, but the record is still
	            // removed.
	            if(account.getPpCustomerId() != null && !account.getPpCustomerId().isEmpty()) {
	                paymentGatewayService.deleteCustomer(account.getPpCustomerId());
	            }
	            // The record is deleted only after the gateway call succeeds. An exception leaves
	            // the record in place for the next run, and the loop moves on to the other
	            // records.
	            deletedAccountRepository.delete(account);
	            logger.debug("Successfully deleted account: {}", account.getId());
	        } catch (Exception e) {
	          logger.error("Error while deleting customer from stripe",e);
	        }
	    }
	    logger.info("Completed cleanDeletedAccount method.");
	}


}
