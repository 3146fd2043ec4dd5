/*
 * Declares the operations on account-license associations. They cover saving one, with an optional
 * upfront invoice payment, and querying by project, account, subscription type, status and time
 * window. They also cover updating and deleting by id, cancelling paid or free-trial licenses, and
 * producing an invoice on request. Callers pass entities or request payloads and get entities or
 * lists back.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.payloads.AccountDetails;
import com.dorrerio.licensing.payloads.CancelLicenseSubscriptionDetails;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public interface AccountLicenseAssociationService {
	
	public AccountLicenseAssociation saveAccountAndLicenseDetails(AccountDetails accountDetails, AccountLicenseAssociation accountLicenseObj) throws Exception;
	
	public List<AccountLicenseAssociation> getProjectAndAccount(String project, String account);
	
	public AccountLicenseAssociation updateAccountDetails(AccountLicenseAssociation accountLicenseObj);
	
	public void deleteByassociationId(long id);
	
	public List<AccountLicenseAssociation> getAllAccountLicenseAssociation();

	public List<AccountLicenseAssociation> getALAForSubscriptionTypeWithAccountStatus(short subscriptionType, short accountStatus);
	
	/**
	 * The implementation passes every argument unchanged to a repository query of the same name
	 * and returns its rows as a new list.
	 */
	public List<AccountLicenseAssociation> getALAForGivenAccPrjSvcPrmStatus(String account, String project, short aclStatus, String service, String parameter, short lStatus, long registeredAfterTime, long currentTime);
	
	/**
	 * The implementation returns false instead of throwing when any part of the cancellation
	 * fails.
	 */
	public boolean cancelLicenseSubscription(CancelLicenseSubscriptionDetails cancelLicenseSubscriptionDetails);

	/**
	 * Cancels the active free trials of the given account and project for the services of the
	 * given licenses.
	 */
	public void cancelFreeLicenseSubscription(String accountName, String projectName, List<LicenseDetails> licenseDetailsList);

	public Invoice generateInvoiceOnUserDemand(Account account);
}
