/*
 * Declares account operations: saving, lookup by id, by account, project and email, or by
 * payment-provider customer id, creation and update. It also covers finding accounts due for a
 * given invoice period, listing saved cards, creating a checkout session, and deleting accounts
 * with their dependencies.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.payloads.CardDetails;
import com.dorrerio.licensing.payloads.CheckoutSessionDetails;

import java.util.List;

public interface AccountService {
	public void save(Account account);
	public List<Account> getAllAccounts();
	public Account getAccount(long accountId);
	public Account getAccountByAccPrjAndEmail(Account account);
	public Account createAccount(Account account);
	public Account updateAccount(Account account);
	public Account getAccountByPPCustomerId(String ppCustomerId);
	/**
	 * The two values match the account's nextInvoiceFromDate and nextInvoiceToDate, which the
	 * association service sets when a paid plan is first saved.
	 */
	public List<Account> findAllAccountsByInvoiceFromAndToDate(long nextInvoiceFromDate, long nextInvoiceToDate);
	public List<CardDetails> getAccountCards(Account account);
	public CheckoutSessionDetails createCheckoutSession(CheckoutSessionDetails checkoutSessionDetails);
	public void deleteAccountAndDependencies(Account account);
	public void cleanDeletedAccount();
}
