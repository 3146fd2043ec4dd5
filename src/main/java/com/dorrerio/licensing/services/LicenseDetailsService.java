package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.LicenseDetails;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * This interface LicenseDetailsService contains methods to save licenses in
 * bulk, delete license by license id, save and fetch license details.
 * 
 */
@Service
public interface LicenseDetailsService {

    /**
     * 
     * This method saves a list of license details.
     * 
     * @param licenseDetailsList
     *            list of license details.
     */
    public void saveAll(List<LicenseDetails> licenseDetailsList);

    /**
     * 
     * This method save the license details.
     * 
     * @param licenseDetails
     *            license details.
     * @return LicenseDetails object.
     */
    public LicenseDetails saveLicenseDetails(LicenseDetails licenseDetails);

    /**
     * 
     * This method fetches the list of service details from database.
     * 
     * @param serviceName
     *            name of the service.
     * @param parameter
     *            parameter related to that service
     * @return list of license details.
     */
    public List<LicenseDetails> getServices(String serviceName, String parameter);

    /**
     * 
     * Delete license details for a particular entry using license id.
     * 
     * @param id
     *            id of the license.
     */
    public void deleteByLicenseID(long id);

}
