/*
 * Invoice lookups by status and due date, by account name and project over a creation window, and
 * by invoice identifier.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.Invoice;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface InvoiceRepository extends JpaRepository<Invoice,Long>, JpaSpecificationExecutor<Invoice> {

	
	/**
	 * Returns invoices with the given status whose due date is strictly before currentTime.
	 */
	@Query(value = "select invoice.* from INVOICE invoice where invoice.invoiceStatus = ?1 and invoice.dueDate < ?2", nativeQuery = true)
	List<Invoice> findInvoiceForGivenStatusBeforeDueDate(short status, long currentTime);

	/**
	 * Both creation-date bounds are exclusive, so an invoice created exactly at from or to is
	 * omitted.
	 */
	@Query(value = "select * from INVOICE invoice INNER JOIN ACCOUNT account ON "
			+ "invoice.account_id = account.id and account.saasAccountName = ?1 and account.saasProjectName = ?2 where "
			+ "invoice.creationDate > ?3 AND invoice.creationDate < ?4", nativeQuery = true)
	List<Invoice> findInvoiceForGivenAccNamePrjNameAndDuration(String name, String projectName, long from, long to);

	/**
	 * Same as the duration query with an added status filter.
	 */
	@Query(value = "select * from INVOICE invoice INNER JOIN ACCOUNT account ON "
			+ "invoice.account_id = account.id and account.saasAccountName = ?1 and account.saasProjectName = ?2 where "
			+ "invoice.invoiceStatus = ?3 AND invoice.creationDate > ?4 AND invoice.creationDate < ?5", nativeQuery = true)
	List<Invoice> findInvoiceForGivenAccNamePrjNameStatusAndDuration(String name, String projectName, short status, long from, long to);

	/**
	 * Looks up by the invoiceid string column rather than the numeric primary key, returning null
	 * when it is absent.
	 */
	@Query(value = "select * from invoice where invoiceid = ?1", nativeQuery = true)
	Invoice findInvoiceById(String invoiceId);

}
