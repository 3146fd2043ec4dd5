package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.repository.LicenseDetailsRepository;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * This class implements methods of LicenseDetailsService. This class
 * contains methods to save licenses in bulk, delete license by license id,
 * save and fetch license details.
 * 
 */
@Service
public class LicenseDetailsServiceImpl implements LicenseDetailsService {
    private static final Logger logger = LogManager.getLogger(LicenseDetailsServiceImpl.class);

    // instance of License Details repository
    @Autowired
    LicenseDetailsRepository licenseReporsitory;

    /**
     * This method save all the licenses present in the list in database.
     * 
     * @param licenseDetailsList list of license details.
     */
    @Override
    public void saveAll(List<LicenseDetails> licenseDetailsList) {
        licenseReporsitory.saveAll(licenseDetailsList);
    }

    /**
     * This method save the license details.
     * 
     * @param subscriptionTemplateObj license details.
     * @return saved license details.
     */
    @Override
    public LicenseDetails saveLicenseDetails(LicenseDetails subscriptionTemplateObj) {
        logger.trace("Saving the license details.");
        // The instance returned by the repository is the one returned to callers; with JPA it may
        // differ from the one passed in.
        LicenseDetails licenseDetails = licenseReporsitory.save(subscriptionTemplateObj);
        logger.debug("License details are successfully saved: {}.", licenseDetails);
        return licenseDetails;
    }

    /**
     * This method delete the license details of a particular license id.
     *
     * @param id license id
     */
    @Override
    @Transactional
    public void deleteByLicenseID(long id) {
        licenseReporsitory.deleteById(id);
    }

    /**
     * This method fetches the list of service details from database.
     *
     * @param serviceName name of the service.
     * @param parameter parameter related to that service
     * @return list of license details.
     */
    @Override
    public List<LicenseDetails> getServices(String serviceName, String parameter) {
        logger.trace("Get the services in license details with service name: {} and parameter: {}.", serviceName,
                parameter);
        // A null serviceName or parameter drops that filter. With both null, and() gets no
        // predicates, which is always true, so every license is returned.
        return licenseReporsitory.findAll(new Specification<LicenseDetails>() {
            // Needed because Spring Data's Specification is Serializable.
            private static final long serialVersionUID = 1L;

            public Predicate toPredicate(Root<LicenseDetails> root, CriteriaQuery<?> query,
                    CriteriaBuilder criteriaBuilder) {
                List<Predicate> predicates = new ArrayList<>();
                if (serviceName != null) {
                    predicates.add(criteriaBuilder.equal(root.get("serviceName"), serviceName));
                }
                if (parameter != null) {
                    predicates.add(criteriaBuilder.equal(root.get("parameter"), parameter));
                }
                logger.debug("Service name and parameters are added in list: {}.", predicates);
                return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));

            }
        });
    }
}
