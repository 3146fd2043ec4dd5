/*
 * Tracks coupon usage per coupon and account, and totals usage across all accounts for one coupon.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.CouponUsage;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface CouponUsageRepository extends JpaRepository<CouponUsage, Long>, JpaSpecificationExecutor<CouponUsage> {

	/**
	 * Derived query; null when the account has never used the coupon.
	 */
	CouponUsage findByCouponIdAndAccountId(long couponId, long accountId);
	
	/**
	 * SUM over zero rows yields null, so callers must handle null as well as a count.
	 */
	@Query(value = "SELECT SUM(cu.usageCount) from CouponUsage cu WHERE cu.couponId = ?1", nativeQuery = true)
	Long findUsageCountByCouponId(long couponId);
}
