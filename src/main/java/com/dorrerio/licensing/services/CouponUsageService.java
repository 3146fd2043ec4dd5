package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.CouponUsage;

/**
 * Interface for CouponUsageService to handle operations related to coupon usage.
 * This interface provides methods for saving, finding, and counting coupon usage records.
 */

public interface CouponUsageService {

	/**
     * Saves a CouponUsage entity.
     * This method is used to persist the coupon usage details (i.e., account and usage count) in the database.
     * 
     * @param coupon The CouponUsage entity to be saved.
     * @return The saved CouponUsage entity.
     */
	CouponUsage save(CouponUsage coupon);
	
	/**
     * Finds a CouponUsage entity based on the coupon ID and account ID.
     * This method retrieves the usage details for a specific coupon and account from the database.
     * 
     * @param couponId The ID of the coupon.
     * @param accountId The ID of the account.
     * @return The CouponUsage entity if found, or null if no matching record exists.
     */
	CouponUsage findCouponUsage(long couponId, long accountId);
	
	/**
     * Counts the number of times a specific coupon has been used.
     * This method retrieves the usage count for a given coupon ID from the database.
     * 
     * @param couponId The ID of the coupon.
     * @return The usage count of the coupon.
     */
	long couponUsageCount(long couponId);
}
