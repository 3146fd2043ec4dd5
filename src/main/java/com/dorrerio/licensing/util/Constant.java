/*
 * Holds shared constants: operation-type names, two code-to-label lookup maps, short codes for
 * plan types and payment modes, label suffixes, a pro-rata description template and invoice status
 * strings. Both maps are filled by static initializers when the class is first loaded, so every
 * reader sees the full set of entries from then on.
 */
package com.dorrerio.licensing.util;

import java.util.HashMap;
import java.util.Map;

public class Constant {
	public static final String MINUTE_OPERATION_TYPE = "minute";
	public static final String HOURLY_OPERATION_TYPE = "hourly";
	public static final String DAILY_OPERATION_TYPE = "daily";
	public static final String MONTHLY_OPERATION_TYPE = "monthly";

	/**
	 * Keys "S1" to "S12" map to readable service names; a code that is not listed gives null from
	 * get.
	 */
	public static Map<String, String> serviceMap = new HashMap<>();

	static {
		serviceMap.put("S1", "Load Test");
		serviceMap.put("S2", "Infrastructure Monitoring");
		serviceMap.put("S3", "APM");
		serviceMap.put("S4", "RUM");
		serviceMap.put("S5", "Session Replay");
		serviceMap.put("S6", "Log Monitoring");
		serviceMap.put("S7", "Container Monitoring");
		serviceMap.put("S8", "Database Monitoring");
		serviceMap.put("S9", "Synthetic API Test");
		serviceMap.put("S10", "Synthetic Browser Test");
		serviceMap.put("S11", "Service Virtualization");
		serviceMap.put("S12", "Havoc");
	}

	/**
	 * Keys "P1" to "P9" map to readable unit labels for what is counted.
	 */
	public static Map<String, String> parameterMap = new HashMap<>();

	static {
		parameterMap.put("P1", "Virtual user hour");
		parameterMap.put("P2", "Host per hour");
		parameterMap.put("P3", "Page views");
		parameterMap.put("P4", "GB per day");
		parameterMap.put("P5", "Container per hour");
		parameterMap.put("P6", "Host per month");
		parameterMap.put("P7", "Tests per month");
		parameterMap.put("P8", "Hits");
		parameterMap.put("P9", "Target per month");
	}

	/**
	 * Plan types and the payment modes below both use 0 and 1, so a bare short value does not show
	 * which of the two code sets it belongs to.
	 */
	public static short PAY_AS_YOU_GO = 0;
	public static short CHOOSE_YOUR_OWN_PLAN = 1;

	public static String PAY_AS_YOU_GO_DATA_SUFFIX = "Pay-As-You-Go";
	public static String ADD_ON_DATA_SUFFIX = "ADD ON";
	public static String ANNUAL_DATA_SUFFIX = "Annual";

	// Payment modes
	public static short MONTHLY_PAYMENT_MODE = 0;
	public static short ANNUAL_PAYMENT_MODE = 1;

	public static String MONTHLY_DATA_SUFFIX = "Monthly";

	/**
	 * The template's placeholders are spelled exactly like PRO_RATA_DURATION and TOTAL_DURATION,
	 * so replacing them with 10 and 30 gives "PRO RATA - Adjustment for 10 of 30 days."
	 */
	public static String PRO_RATA_COUPON_CODE = "PRO RATA - Adjustment for <PRO_RATA_DURATION> of <TOTAL_DURATION> days.";
	public static String PRO_RATA_DURATION = "<PRO_RATA_DURATION>";
	public static String TOTAL_DURATION = "<TOTAL_DURATION>";
	public static String DISCOUNT_COUPON_CODE = "DISCOUNT";

	public static String INVOICE_STATUS_PAID = "paid";
	public static String INVOICE_STATUS_FAILED = "failed";

}
