package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.CouponUsage;
import com.dorrerio.licensing.repository.CouponUsageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service implementation for managing coupon usage.
 * This class contains the business logic for saving and retrieving coupon usage data.
 */
@Service
public class CouponUsageServiceImpl implements CouponUsageService {

    @Autowired // Injecting the repository for accessing coupon usage data.
    CouponUsageRepository couponUsageRepository;

    /**
     * Saves the given CouponUsage entity to the database.
     *
     * @param couponUsage The CouponUsage entity to be saved.
     * @return The saved CouponUsage entity.
     */
    @Override
    public CouponUsage save(CouponUsage couponUsage) {
        return couponUsageRepository.save(couponUsage); // Persists the usage to the database.
    }

    /**
     * Finds a CouponUsage entity based on the coupon ID and account ID.
     *
     * @param couponId The ID of the coupon to be found.
     * @param accountId The ID of the account to check usage for the coupon.
     * @return The CouponUsage entity if found, or null if not found.
     */
    @Override
    public CouponUsage findCouponUsage(long couponId, long accountId) {
        // A null result tells applyCouponOnAccount to start a fresh usage record for this coupon
        // and account.
        return couponUsageRepository.findByCouponIdAndAccountId(couponId,accountId); // Finds usage data based on coupon and account.
    }

    /**
     * Returns the count of how many times a coupon has been used.
     *
     * @param couponId The ID of the coupon whose usage count to be found.
     * @return The usage count of the coupon.
     */
    @Override
    public long couponUsageCount(long couponId) {
        // The boxed Long can be null when the coupon has no usage rows. Mapping it to zero below
        // gives the global limit check in CouponServiceImpl a number to compare.
        Long usageCount = couponUsageRepository.findUsageCountByCouponId(couponId); // Fetches the usage count for the coupon.
        return usageCount != null ? usageCount : 0L; // Returns 0 if usage count is null.
    }
}
