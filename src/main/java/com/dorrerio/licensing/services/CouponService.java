/*
 * Declares coupon operations: creating, listing, updating and deleting coupons, listing and
 * searching them by name per account, and applying or removing one on an account, with several
 * results returned as string-keyed maps.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Coupon;

import java.util.List;
import java.util.Map;

public interface CouponService {
	
	Coupon createCoupon(Coupon coupon);

	List<Coupon> listCoupons();

	Map<String, Object> updateCoupon(Coupon updatedCoupon, long couponId, boolean couponExists);

	Map<String, Object> deleteCoupon(long couponId) throws Exception;
	
	List<Coupon> listCouponsOfAccount(long accountId);
	
	List<Coupon> searchCouponByNameOfAccount(String searchKey, long accountId);
	
	Map<String, Object> applyCouponOnAccount(long couponId, long accountId, double price);
	
	Map<String, Object> removeCouponFromAccount(long couponId, long accountId);
}
