/*
 * Deletes an account's data table by table with native SQL, each step in its own transaction, so
 * no method here rolls back the others. Order matters: read the license detail ids with
 * getLicensedetailsIds, then delete the join-table rows, and only then the associations, because
 * both the read and the join-table delete find rows through the associations' account_id.
 * Consumption tables are keyed by account and project names, not by id.
 */
package com.dorrerio.licensing.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class DeleteAccountRepository {
	/**
	 * Container-injected shared EntityManager that binds to the caller's current transaction.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Read-only, with no transaction of its own. The raw result list is returned unchecked, so its
	 * elements are whatever type the JDBC driver yields for the column.
	 */
	public List<Long> getLicensedetailsIds(Long accountId) {
		return entityManager.createNativeQuery("SELECT licensedetails_id FROM accountlicenseassociation_licensedetails "
				+ "WHERE accountlicenseassociation_associationid IN ("
				+ "    SELECT associationid FROM accountlicenseassociation WHERE account_id = ?1)")
				.setParameter(1, accountId)
				.getResultList();
	}

	@Transactional
	public int deleteFromAccountLicenseAssociation(Long accountId) {
		return entityManager.createNativeQuery("DELETE FROM accountlicenseassociation WHERE account_id = ?1")
				.setParameter(1, accountId)
				.executeUpdate();
	}

	/**
	 * Must run before deleteFromAccountLicenseAssociation, since once those rows are gone the
	 * subquery matches nothing.
	 */
	@Transactional
	public int deleteFromAccountLicenseAssociationLicensedetails(Long accountId) {
		return entityManager.createNativeQuery("DELETE FROM accountlicenseassociation_licensedetails "
				+ "WHERE accountlicenseassociation_associationid IN ("
				+ "SELECT associationid FROM accountlicenseassociation WHERE account_id = ?1)")
				.setParameter(1, accountId)
				.executeUpdate();
	}

	/**
	 * Takes the ids collected by getLicensedetailsIds, because after the join rows are deleted
	 * there is no other link from account to details.
	 */
	@Transactional
	public int deleteFromLicensedetails(List<Long> licensedetailsIds) {
		return entityManager.createNativeQuery("DELETE FROM licensedetails WHERE id IN (:ids)")
				.setParameter("ids", licensedetailsIds)
				.executeUpdate();
	}

	@Transactional
	public int deleteFromPaymentInstrument(Long accountId) {
		return entityManager.createNativeQuery("DELETE FROM paymentinstrument WHERE account_id = ?1")
				.setParameter(1, accountId)
				.executeUpdate();
	}

	@Transactional
	public int deleteFromApplicableAccounts(Long accountId) {
		return entityManager.createNativeQuery("DELETE FROM applicableaccounts WHERE accountid = ?1")
				.setParameter(1, accountId)
				.executeUpdate();
	}

	@Transactional
	public int deleteFromInvoice(Long accountId) {
		return entityManager.createNativeQuery("DELETE FROM invoice WHERE account_id = ?1")
				.setParameter(1, accountId)
				.executeUpdate();
	}

	/**
	 * Removes raw feeds by name pair rather than account id, matching how consumptions are stored.
	 */
	@Transactional
	public int deleteFromConsumptions(String accountName, String projectName) {
		return entityManager.createNativeQuery("DELETE FROM consumptions WHERE accountname = ?1 and projectname = ?2")
				.setParameter(1, accountName)
				.setParameter(2, projectName)
				.executeUpdate();
	}

	@Transactional
	public int deleteFromAggregatedConsumption(String accountName, String projectName) {
		return entityManager.createNativeQuery("DELETE FROM aggregatedconsumption WHERE accountname = ?1 and projectname = ?2")
				.setParameter(1, accountName)
				.setParameter(2, projectName)
				.executeUpdate();
	}
}
