/*
 * Manages coupons and applies them to accounts. It stores coupons through CouponRepository and
 * per-account usage records through CouponUsageService. Most operations return a map whose
 * "statusDetails" entry carries a CouponStatusEnum code and message; some also carry "coupon" or
 * "discountedAmount". Applying a coupon loads the coupon, loads or creates the account's usage
 * record, reads the coupon's global usage count, and runs validateCoupon. On success it computes
 * the discount with getDiscountedAmount, then increments and saves the usage record;
 * removeCouponFromAccount later decrements it. Time checks compare
 * TokenManagement.getCurrentTimeStamp() with the coupon's expiry time.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Coupon;
import com.dorrerio.licensing.entity.CouponUsage;
import com.dorrerio.licensing.enums.CouponStatusEnum;
import com.dorrerio.licensing.enums.DiscountTypeEnum;
import com.dorrerio.licensing.payloads.StatusDetails;
import com.dorrerio.licensing.repository.CouponRepository;
import com.dorrerio.licensing.util.TokenManagement;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation class for CouponService to handle coupon-related operations.
 * This class works with the CouponRepository and CouponUsageService to provide
 * functionality like creating, updating, deleting, and applying coupons to accounts.
 */

@Service
public class CouponServiceImpl implements CouponService{
	
	 /**
	  * Owns the per-account usage records and the coupon-wide usage count; apply reads both and
	  * writes the record, remove writes the record.
	  */
	 @Autowired
	    CouponUsageService couponUsageService;

	    @Autowired
	    CouponRepository couponRepository;

	    /**
	     * Creates or updates a Coupon entity in the database.
	     */
	    @Override
	    public Coupon createCoupon(Coupon coupon) {
	        // Whether the repository inserts or overwrites depends on the id carried by the
	        // entity, so this method also serves as an update.
	        return couponRepository.save(coupon);
	    }

	    /**
	     * Retrieves a list of all coupons from the database.
	     */
	    @Override
	    public List<Coupon> listCoupons() {
	        return couponRepository.findAll();
	    }

	    /**
	     * Updates an existing Coupon entity. Optionally deactivates the coupon by setting its expiry time.
	     */
	    @Override
	    public Map<String, Object> updateCoupon(Coupon coupon,long couponId, boolean deactivate) {
	        Map<String,Object>response=new HashMap<>();
	        StatusDetails statusDetails= new StatusDetails();
	        // The id given separately must equal the id inside the entity, so an update cannot be
	        // saved under a different coupon than the one requested.
	        if(couponId!=coupon.getId()) {
	         CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_ID_DOES_NOT_MATCH;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("error");
	            response.put("statusDetails",statusDetails);
	            // A mismatched id leaves every coupon unchanged.
	            return response;
	        }
	        if(deactivate)
	        {
	            // Deactivation sets expiry to now. validateCoupon rejects only when now is
	            // strictly greater than expiry, so a use at the very same time stamp still passes,
	            // and any later one fails as expired.
	            coupon.setExpiryTime(TokenManagement.getCurrentTimeStamp());
	        }
	        Coupon updatedCoupon = couponRepository.save(coupon);
	        CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_UPDATED;
	        statusDetails.setStatusCode(couponStatusEnum.getCode());
	        statusDetails.setMessage(couponStatusEnum.getMessage());
	        // Both branches report the COUPON_UPDATED code and message; only the status text tells
	        // deactivation apart from a plain update.
	        statusDetails.setStatus(deactivate?"Coupon deactivated successfully.":"Coupon updated successfully.");
	        response.put("statusDetails",statusDetails);
	        response.put("coupon",updatedCoupon);
	        return response;
	    }

	    /**
	     * Deletes a coupon by its ID if it exists. Handles errors gracefully.
	     */
	    @Override
	    public Map<String, Object> deleteCoupon(long couponId) {
	        Map<String,Object>response = new HashMap<>();
	        StatusDetails statusDetails = new StatusDetails();
	        try {
	        	// An unknown id throws here and lands in the catch below, so the caller sees
	        	// COUPON_NOT_DELETED rather than COUPON_NOT_FOUND; a failing repository delete
	        	// ends up there too.
	        	Coupon coupon = couponRepository.findById(couponId).orElseThrow(()->new Exception("No coupon found by given coupon id: "+ couponId));
	            if(coupon == null)
	            {
	                CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_NOT_FOUND;
	                statusDetails.setStatusCode(couponStatusEnum.getCode());
	                statusDetails.setMessage(couponStatusEnum.getMessage());
	                statusDetails.setStatus("Validation failed");
	                response.put("statusDetails",statusDetails);

	            }
	            couponRepository.delete(coupon);
	        }catch (Exception e){
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_NOT_DELETED;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("error");
	            response.put("statusDetails",statusDetails);
	        }
	        // A successful delete puts nothing in the map, so the caller receives an empty map;
	        // only failures carry "statusDetails".
	        return response;
	    }

	    /**
	     * Retrieves all valid coupons that are applicable for a given account.
	     */
	    @Override
	    public List<Coupon> listCouponsOfAccount(long accountId) {
	        // The current time stamp goes to the repository query together with the account id, so
	        // the result depends on the moment of the call.
	        return couponRepository.findCouponsForAccount(accountId, TokenManagement.getCurrentTimeStamp());
	    }

	    /**
	     * Searches for coupons by name and checks their applicability for a given account.
	     */
	    @Override
	    public List<Coupon> searchCouponByNameOfAccount(String query, long accountId){
	        // Same as listing by account, with the name query added; the time stamp is read once
	        // per call.
	        return couponRepository.findCouponByNameForAccount(query,accountId,TokenManagement.getCurrentTimeStamp());
	    }

	    /**
	     * Applies a coupon to an account and calculates the discount based on the coupon's rules.
	     */
	    @Override
	    public Map<String,Object> applyCouponOnAccount(long couponId, long accountId, double amount){
	        Map<String,Object>response = new HashMap<>();
	        Coupon coupon = couponRepository.findById(couponId).get();
	        StatusDetails statusDetails = new StatusDetails();
	        if(coupon == null)
	        {
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_NOT_FOUND;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("Validation failed");
	            response.put("statusDetails",statusDetails);
	        }
	        else {
	            // A usage record is created in memory only when the account has none for this
	            // coupon; it is saved only after validation succeeds, so rejected attempts leave
	            // no record behind.
	            CouponUsage couponUsage = couponUsageService.findCouponUsage(couponId,accountId);
	            if(couponUsage == null)
	            {
	                couponUsage = new CouponUsage(couponId,accountId, TokenManagement.getCurrentTimeStamp());
	            }
	            // CouponUsageServiceImpl maps a null count to 0, so a coupon with no usage rows is
	            // counted as unused for the global limit check.
	            long couponUsageCount = couponUsageService.couponUsageCount(coupon.getId());
	            statusDetails = validateCoupon(coupon,couponUsage, couponUsageCount,accountId,amount);
	            // validateCoupon returns the status text "Validation success" only after every
	            // check passes. Any other text means a failure, and that status is returned
	            // unchanged with no discount and no usage recorded.
	            if(statusDetails.getStatus().equals("Validation success"))
	            {
	                // The value stored is the discount itself, not the amount left to pay. For
	                // example, a FIXED coupon of 50 on an amount of 30 stores 30.
	                response.put("discountedAmount",getDiscountedAmount(coupon,amount));
	                // The per-account count grows by one per successful apply. The next validation
	                // compares this grown count against maxUsagePerUser.
	                couponUsage.setUsageCount(couponUsage.getUsageCount()+1);
	                couponUsage.setLastUsedAt(TokenManagement.getCurrentTimeStamp());
	                couponUsageService.save(couponUsage);
	                CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_APPLIED;
	                statusDetails.setStatusCode(couponStatusEnum.getCode());
	                statusDetails.setMessage(couponStatusEnum.getMessage());
	                // The validation status is overwritten so that a successful apply reports
	                // COUPON_APPLIED with status "success".
	                statusDetails.setStatus("success");
	            }
	            response.put("statusDetails",statusDetails);
	        }
	        return response;
	    }

	    /**
	     * Removes a coupon from an account by decrementing its usage count.
	     */
	    @Override
	    public Map<String,Object> removeCouponFromAccount(long couponId, long accountId)
	    {
	        Map<String,Object>response= new HashMap<>();
	        CouponUsage couponUsage = couponUsageService.findCouponUsage(couponId,accountId);
	        StatusDetails statusDetails = new StatusDetails();
	        if(couponUsage != null)
	        {
	            // Lowers the account's count by one, which frees one use for the per-user limit in
	            // the next validateCoupon call.
	            couponUsage.setUsageCount(couponUsage.getUsageCount() - 1);
	            couponUsageService.save(couponUsage);
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_REMOVED;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("success");
	        }
	        else{
	            // No usage record exists for this coupon and account pair, so there is nothing to
	            // decrement and nothing is saved.
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_USAGE_NOT_FOUND;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("error");
	        }
	        response.put("statusDetails",statusDetails);
	        return response;
	    }

	    /**
	     * Validates a coupon against several rules including usage limits, expiry, and purchase conditions.
	     */
	    private StatusDetails validateCoupon(Coupon coupon, CouponUsage couponUsage, long couponUsageCount, long accountId,double amount)
	    {
	        // One time stamp is read and used for the expiry comparison below.
	        long currentTimestamp =TokenManagement.getCurrentTimeStamp();
	        StatusDetails statusDetails=new StatusDetails();
	        // Checks run in a fixed order: expiry, account eligibility, global limit, per-account
	        // limit, minimum amount, then discount value range. The first failure is returned, so
	        // a coupon that is both expired and over its limit reports only COUPON_EXPIRED.
	        if(currentTimestamp>coupon.getExpiryTime())
	        {
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_EXPIRED;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("Validation failed");
	            return statusDetails;
	        }
	        if(!coupon.isApplicableToAll())
	        {
	            // Eligibility matches the given account id against the ids of the coupon's
	            // applicable accounts; this list is consulted only when the coupon is not
	            // applicable to all.
	            boolean applicable = coupon.getApplicableAccounts().stream().anyMatch(a -> a.getId() == accountId);
	            if(!applicable)
	            {
	                CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_NOT_APPLICABLE_FOR_THIS_USER;
	                statusDetails.setStatusCode(couponStatusEnum.getCode());
	                statusDetails.setMessage(couponStatusEnum.getMessage());
	                statusDetails.setStatus("Validation failed");
	                return statusDetails;
	            }
	        }
	        // A negative maximum skips this check entirely. Otherwise, with a maximum of 5 and a
	        // count of 5 the coupon is rejected, so exactly 5 uses are allowed.
	        if(coupon.getMaxGlobalUsage() >= 0 && coupon.getMaxGlobalUsage() <= couponUsageCount)
	        {
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_GLOBAL_USAGE_LIMIT_EXCEEDED;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("Validation failed");
	            return statusDetails;
	        }
	        // Same rule per account. With maxUsagePerUser 1, an account whose record already shows
	        // 1 use is rejected, while a negative value lifts the limit.
	        if(coupon.getMaxUsagePerUser() >= 0 && coupon.getMaxUsagePerUser() <= couponUsage.getUsageCount())
	        {
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_USAGE_LIMIT_EXCEEDED;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("Validation failed");
	            return statusDetails;
	        }
	        // An amount equal to the minimum passes; only a strictly smaller amount fails.
	        if(amount<coupon.getMinimumAmountCondition()){
	            CouponStatusEnum couponStatusEnum = CouponStatusEnum.MIN_PURCHASE_AMT_NOT_MET;
	            statusDetails.setStatusCode(couponStatusEnum.getCode());
	            statusDetails.setMessage(couponStatusEnum.getMessage());
	            statusDetails.setStatus("Validation failed");
	            return statusDetails;
	        }
	        // Every discount type other than FIXED is treated as a percentage, both here and in
	        // getDiscountedAmount's default branch.
	        if(coupon.getDiscountType().equals(DiscountTypeEnum.FIXED))
	        {
	            if(coupon.getDiscountValue()<0){
	                CouponStatusEnum couponStatusEnum = CouponStatusEnum.INVALID_FIXED_AMOUNT_DISCOUNT_VALUE;
	                statusDetails.setStatusCode(couponStatusEnum.getCode());
	                statusDetails.setMessage(couponStatusEnum.getMessage());
	                statusDetails.setStatus("Validation failed");
	                return statusDetails;
	            }
	        }
	        else{
	            // Percentages from 0 to 100 inclusive are accepted; 100 can discount the whole
	            // amount unless maxDiscount is lower.
	            if(coupon.getDiscountValue()<0 ||coupon.getDiscountValue()>100 ){
	                CouponStatusEnum couponStatusEnum = CouponStatusEnum.INVALID_PERCENTAGE_DISCOUNT_VALUE;
	                statusDetails.setStatusCode(couponStatusEnum.getCode());
	                statusDetails.setMessage(couponStatusEnum.getMessage());
	                statusDetails.setStatus("Validation failed");
	                return statusDetails;
	            }
	        }
	        CouponStatusEnum couponStatusEnum = CouponStatusEnum.COUPON_VALIDATED;
	        statusDetails.setStatusCode(couponStatusEnum.getCode());
	        statusDetails.setMessage(couponStatusEnum.getMessage());
	        statusDetails.setStatus("Validation success");
	        return statusDetails;
	    }

	    /**
	     * Calculates the discount amount to be applied based on the coupon type and purchase amount.
	     */
	    private double getDiscountedAmount(Coupon coupon, double amount)
	    {
	        BigDecimal amountInBigDecimal = BigDecimal.valueOf(amount);
	        // The switch sets this value in every case, so the initial 0.0 is never returned as
	        // is.
	        double discountedAmount=0.0;
	        switch (coupon.getDiscountType())
	        {
	            case FIXED -> {
	                // A fixed discount never exceeds the purchase amount: a value of 50 on an
	                // amount of 30 yields 30.
	                discountedAmount = Math.min(coupon.getDiscountValue(),amount);
	            }
	            default -> {
	                BigDecimal percentageDiscountInBigDecimal = BigDecimal.valueOf(coupon.getDiscountValue());
	                // The percentage is applied in BigDecimal, built from the decimal form of each
	                // double, and then capped by maxDiscount. For example, an amount of 200 at 15
	                // gives 30, and a maxDiscount of 25 lowers it to 25. Dividing by 100 always
	                // ends in a finite decimal, so divide without a rounding mode cannot throw.
	                discountedAmount = Math.min(coupon.getMaxDiscount(),amountInBigDecimal.multiply(percentageDiscountInBigDecimal).divide(BigDecimal.valueOf(100L)).doubleValue());
	            }
	        }
	        return discountedAmount;
	    }
}
