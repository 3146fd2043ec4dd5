/*
 * Finds unexpired coupons an account may use, either those open to all accounts or those linked to
 * it in applicableAccounts.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.Coupon;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface CouponRepository extends JpaRepository<Coupon, Long>, JpaSpecificationExecutor<Coupon> {

	/**
	 * The account filter sits in the ON clause, so coupons with no link row survive the LEFT JOIN;
	 * the WHERE clause then keeps global coupons or linked ones. Expiry must be strictly later
	 * than the given time, and DISTINCT removes repeated coupon rows.
	 */
	@Query(value = "SELECT DISTINCT c.* FROM coupon c LEFT JOIN applicableAccounts a ON c.id = a.couponId AND a.accountId = ?1 WHERE c.expiryTime > ?2 AND (c.applicableToAll = true OR a.accountId = ?1)", nativeQuery = true)
	List<Coupon> findCouponsForAccount(long accountId, long expiryTime);
	
	/**
	 * Matches a case-insensitive substring of the coupon name; % or _ in couponName act as LIKE
	 * wildcards.
	 */
	@Query(value = "SELECT DISTINCT c.* FROM coupon c LEFT JOIN applicableAccounts a ON c.id = a.couponId AND a.accountId = ?2 WHERE LOWER(c.name) LIKE LOWER(CONCAT('%', ?1, '%')) AND c.expiryTime > ?3 AND (c.applicableToAll = true OR a.accountId = ?2)", nativeQuery = true)
	List<Coupon> findCouponByNameForAccount(String couponName, long accountId, long expiryTime);
}
