package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.payloads.AccountDetails;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Contract for invoice persistence, lookup, generation, payment and billing. The finder methods
 * take long timestamps and short status codes, while generation and billing take LocalDateTime
 * period bounds. processBillingOfAccountAndProject declares a checked Exception, so every caller
 * must catch it or declare it. Whether payInvoice runs inside billing depends on the autoBilling
 * flag passed by the caller.
 */
public interface InvoiceService {
    
	/**
	 * Persists a single invoice and returns nothing. Unlike saveInvoiceAndLicensesList, it links
	 * no LicenseDetails records and takes no account, so callers that need license rows tied to
	 * the invoice must use the other method.
	 */
	public void save(Invoice invoice);
	
	/**
	 * Retrieves a list of invoices with a given status and issue date before a specified due date.
	 * @param status The status code of the invoices to filter by.
	 * @param dueDate The timestamp used to filter invoices that were issued before this date.
	 * @return A list of invoices that meet the specified criteria.
	 */
	List<Invoice>findInvoiceForGivenStatusBeforeDueDate(short status, long dueDate);
	
	/**
	 * Retrieves a list of invoices for a given account name, project name, status code and within a specific time range.
	 *
	 * @param accountName The name of the account. This is used to filter invoices related to the given account.
	 * @param projectName The name of the project associated with the invoices to filter.
	 * @param status The status code of the invoices to filter by.
	 * @param startTime The start timestamp of the time range.
	 * @param endTime The end timestamp of the time range.
	 * @return A list of invoices that match the provided account name, project name, status and time range.
	 */
	List<Invoice>findInvoiceForGivenAccNamePrjNameStatusAndDuration(String accountName, String projectName, short status, long startTime, long endTime);
	
    /**
    * Saves an {@link Invoice} along with associated {@link LicenseDetails} records.
    *
    * @param account The {@link Account} associated with the invoice and license details.
    * @param invoice The {@link Invoice} to be saved.
    * @param creditInvoices A list of {@link LicenseDetails} to be linked to the given invoice.
    */
   void saveInvoiceAndLicensesList(Account account, Invoice invoice, List<LicenseDetails> creditInvoices);
	
   /**
    * Generates an invoice for the specified account for the given billing period.
    *
    * @param accountDetails The account information and any associated details.
    * @param billingPeriod The billing period used to determine the discount to be applied.
    * @param startDate The start date of the billing period.
    * @param endDate The end date of the billing period.
    *
    * @return The generated {@link Invoice}.
    */
   Invoice generateInvoice(AccountDetails accountDetails, int billingPeriod, LocalDateTime startDate, LocalDateTime endDate);
   
   /**
    * Pays the generated invoice by validating and processing the payment details.
    *
    * @param paymentId The payment identifier associated with the transaction.
    * @param invoice The invoice object that contains the order details and amount to be paid.
    * @param paymentMethod The payment method used.
    * @param autoBilling Whether the payment is made through auto billing.
    * @return The saved invoice object with updated payment information.
    */
   Invoice payInvoice(String paymentId,Invoice invoice, String paymentMethod, boolean autoBilling);
   
   /**
    * Processes billing of an account and its associated projects within the given billing period.
    *
    * @param account The {@link Account} for which billing is being processed.
    * @param associations A list of {@link AccountLicenseAssociation} representing the association of licenses to the account.
    * @param billingStartDate Start date of the billing period.
    * @param billingEndDate End date of the billing period.
    * @param autoBilling A flag indicating whether the generated invoice should be paid automatically.
    * @return The generated {@link Invoice}.
    * @throws Exception If an error occurs during the billing process.
    */
   Invoice processBillingOfAccountAndProject(
		    Account account,
		    List<AccountLicenseAssociation> associations,
		    LocalDateTime billingStartDate,
		    LocalDateTime billingEndDate,
		    boolean autoBilling
		) throws Exception; 
}
