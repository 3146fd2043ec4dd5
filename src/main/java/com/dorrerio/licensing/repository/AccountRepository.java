/*
 * Repository for accounts, keyed by a Long id, with native lookups by account name, project,
 * email, payment customer id and invoice window.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.Account;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface AccountRepository extends JpaRepository<Account,Long>, JpaSpecificationExecutor<Account>{

	/**
	 * Returns null when no row matches; Spring throws if more than one account has this name,
	 * project and email.
	 */
	@Query(value = "select account.* from ACCOUNT account where account.saasAccountName = ?1 and account.saasProjectName = ?2 and account.saasEmail = ?3", nativeQuery = true)
	public Account findByAccountProjectAndEmail(String accountName, String projectName, String email);
	
	@Query(value = "select account.* from ACCOUNT account where account.ppCustomerId = ?1", nativeQuery = true)
	public Account getByPPCustomerId(String customerId);
	
	/**
	 * Both bounds use <=, so an account is picked only when its next invoice period both starts at
	 * or before from and ends at or before to.
	 */
	@Query(value = "select account.* from ACCOUNT account where account.nextInvoiceFromDate <= ?1 and account.nextInvoiceToDate <= ?2", nativeQuery = true)
	List<Account> findByInvoiceFromAndToDate(long from, long to);

	/**
	 * Fetches only the id column, so no entity is loaded; the result is null when the name and
	 * project pair has no row.
	 */
	@Query(value = "SELECT id FROM ACCOUNT WHERE saasAccountName = ?1 AND saasProjectName = ?2", nativeQuery = true)
	Long findAccountIdByNameAndProject(String accountName, String projectName);
}
