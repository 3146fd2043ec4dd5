/*
 * Declares the Spring Data repository for account-to-license associations. It offers derived
 * lookups by account, project and license id, plus native SQL joins against LICENSEDETAILS that
 * select associations by service, parameter, status or a time window. The joined queries return
 * sets of associations, so one association matched through several detail rows is gathered into
 * the result instead of one entry per row.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.AccountLicenseAssociation;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Inherits CRUD with a Long primary key and Specification-based filtering, so callers can build
 * extra criteria queries without new methods here.
 */
public interface AccountLicenseAssociationRepository extends JpaRepository<AccountLicenseAssociation,Long>, JpaSpecificationExecutor<AccountLicenseAssociation> {
	
	public List<AccountLicenseAssociation> getByaccountNameAndProjectName(String accountName, String projectName);
	
	public List<AccountLicenseAssociation> getByprojectName(String projectName);
	
	public List<AccountLicenseAssociation> getByAccountName(String accountName);

	void deleteById(Long id);
	
	/**
	 * Spring Data returns an empty Optional when no row has this crLicenseId and throws if more
	 * than one row matches.
	 */
	public Optional<AccountLicenseAssociation> findByCrLicenseId(String crLicenseId);
	
	public Optional<List<AccountLicenseAssociation>> findBySubscriptionTypeAndAccountStatus(short subscriptionType, short accountStatus);

	@Transactional
	@Query(value = "select account.*, detail.* from ACCOUNTLICENSEASSOCIATION account "
			+ " inner join LICENSEDETAILS detail on account.crlicenseId = detail.crlicenseId"
			+ " where account.accountName = ?1  and account.projectName = ?2"
			+ " and detail.serviceName = ?3 and detail.parameter = ?4 ", nativeQuery = true)
	public Set<AccountLicenseAssociation> getAccountLicenseMapping(String accountName, String projectName, String serviceName, String parameter);

    /**
     * Passing the same instant as nowTime and nowTime2 selects licenses active at that instant:
     * the start bound is inclusive and the end bound is exclusive. For example, a license from
     * 1000 to 2000 matches at 1000 and 1999 but not at 2000. Account status and license status
     * must both match exactly.
     */
    @Transactional
    @Query(value = "select account.*, detail.* from ACCOUNTLICENSEASSOCIATION account inner join LICENSEDETAILS detail " +
                    " on account.crlicenseId = detail.crlicenseId where account.accountName = ?1 and account.projectName = ?2 and " +
                    " account.accountStatus = ?3 and detail.serviceName = ?4 and detail.parameter = ?5 and" +
                    " detail.licenseStatus = ?6 and detail.licenseStartDate <= ?7 and detail.licenseEndDate > ?8", nativeQuery = true)
    public Set<AccountLicenseAssociation> getALAForGivenAccPrjSvcPrmStatus(String accountName, String projectName, short accountStatus, String serviceName, String parameter, short licenseStatus, long nowTime, long nowTime2);

    /**
     * Unlike the other joins, this one filters on the detail's status string rather than on
     * service and parameter.
     */
    @Transactional
    @Query(value = "select account.*, detail.* from ACCOUNTLICENSEASSOCIATION account "
                    + " inner join LICENSEDETAILS detail on account.crlicenseId = detail.crlicenseId"
                    + " where account.accountName = ?1  and account.projectName = ?2"
                    + " and detail.status = ?3", nativeQuery = true)
    public Set<AccountLicenseAssociation> getAccountLicenseViaStatus(String accountName, String projectName, String status);

    /**
     * Runs the same SQL as getAccountLicenseMapping and getLicensesBasedOnServiceNameAndParameter,
     * so all three return the same set for the same arguments.
     */
    @Transactional
    @Query(value = "select account.*, detail.* from ACCOUNTLICENSEASSOCIATION account "
            + " inner join LICENSEDETAILS detail on account.crlicenseId = detail.crlicenseId"
            + " where account.accountName = ?1  and account.projectName = ?2"
            + " and detail.serviceName = ?3 and detail.parameter = ?4 ", nativeQuery = true)
    public Set<AccountLicenseAssociation> getAccountLicenseMappingViatag(String accountName, String projectName, String serviceName, String parameter);
    
	/**
	 * Reads only the association table with no join, so associations without any license details
	 * are still returned when the account and status match.
	 */
	@Transactional
	@Query(value = "select account.* from ACCOUNTLICENSEASSOCIATION account where account.accountName = ?1 and account.accountStatus = ?2", nativeQuery = true)
	public List<AccountLicenseAssociation> getSubscriptionSummaryFromAccountNameViaStatus(String accountName, short accountStatus);

	/**
	 * Same as the account-only summary but also narrowed to one project.
	 */
	@Transactional
	@Query(value = "select account.* from ACCOUNTLICENSEASSOCIATION account where account.accountName = ?1 and account.projectName = ?2 and account.accountStatus = ?3", nativeQuery = true)
	public List<AccountLicenseAssociation> getSubscriptionSummaryFromAccountNameAndProjectViaStatus(String accountName, String projectName, short accountStatus);

    @Transactional
    @Query(value = "select account.*, detail.* from ACCOUNTLICENSEASSOCIATION account inner join LICENSEDETAILS detail "
                    + " on account.crlicenseId = detail.crlicenseId where account.accountName = ?1 and account.projectName = ?2 "
                    + " and detail.serviceName = ?3 and detail.parameter = ?4 ", nativeQuery = true)
    public Set<AccountLicenseAssociation> getLicensesBasedOnServiceNameAndParameter(String accountName, String projectName, String serviceName, String parameter);

}
