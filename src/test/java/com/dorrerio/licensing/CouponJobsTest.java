/*
 * Exercises the coupon endpoints under /cr/coupons through the MockMvc helpers of JobsTestSupport,
 * checking both the JSON answers and the rows left in the coupon and coupon-usage repositories.
 * Each test builds coupon JSON with coupon() and creates it with create(), which returns the new
 * id. It then drives list, search, update, deactivate, delete, apply and remove calls against that
 * coupon. Names get a counter suffix from unique() so that substring checks on listed names do not
 * pick up coupons from other tests. Expiry cases use the current clock plus or minus one DAY.
 */
package com.dorrerio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.licensing.repository.CouponRepository;
import com.dorrerio.licensing.repository.CouponUsageRepository;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J24 to J31: coupons, and the rules by which one applies to an account.
 */
class CouponJobsTest extends JobsTestSupport {

	/**
	 * Milliseconds in a day, 24 * 60 * 60 * 1000; expiry times are epoch milliseconds shifted by
	 * it.
	 */
	private static final long DAY = 86_400_000L;

	@Autowired
	CouponRepository couponRepository;

	@Autowired
	CouponUsageRepository couponUsageRepository;

	/** Coupon JSON: discountType 0 is fixed, 1 percentage; accounts empty means all accounts. */
	private static String coupon(String name, long expiryTime, String accounts, long maxGlobalUsage, long maxUsagePerUser,
			double minimumAmount, int discountType, double discountValue, double maxDiscount) {
		// The JSON is concatenated without escaping, so names must not contain quotes.
		// applicableToAll follows accounts: "" gives true with an empty array, while "{\"id\":7}"
		// gives false and [{"id":7}]. The doubles print with a decimal point, so a value of 10
		// appears as 10.0, which is the text the update test replaces.
		return "{\"name\":\"" + name + "\",\"expiryTime\":" + expiryTime + ",\"applicableToAll\":" + accounts.isEmpty()
				+ ",\"applicableAccounts\":[" + accounts + "],\"maxGlobalUsage\":" + maxGlobalUsage + ",\"maxUsagePerUser\":"
				+ maxUsagePerUser + ",\"minimumAmountCondition\":" + minimumAmount + ",\"discountType\":" + discountType
				+ ",\"discountValue\":" + discountValue + ",\"maxDiscount\":" + maxDiscount + "}";
	}

	private long create(String body) throws Exception {
		// Expects HTTP 201 and reads the id of the first element of data; a missing id would come
		// back as 0 from asLong.
		return post("/cr/coupons", body, 201).at("/data/0/id").asLong();
	}

	private JsonNode apply(long accountId, long couponId, double amount) throws Exception {
		// Expects HTTP 200 even when the coupon is refused, because refusals show only in
		// /status/statusCode. The empty pointer returns the whole body. The amount prints as a
		// double, so 100 is sent as 100.0.
		return get("/cr/coupons/accounts/" + accountId + "/apply?couponId=" + couponId + "&amount=" + amount, 200).at("");
	}

	private static String names(JsonNode coupons) {
		StringBuilder names = new StringBuilder();
		// Joins the names with a trailing space each, and callers test the result with contains.
		coupons.forEach(c -> names.append(c.get("name").asText()).append(' '));
		return names.toString();
	}

	@Test
	void couponsAreCreatedListedUpdatedDeactivatedAndDeleted() throws Exception {
		long future = System.currentTimeMillis() + DAY;
		String body = coupon(unique("SPRING"), future, "", 5, 1, 0, 1, 10, 15);
		long id = create(body);
		assertTrue(names(get("/cr/coupons", 200).get("data")).contains("SPRING"));

		// The body holds only one "{" when accounts is empty, so the replace inserts the id at the
		// start of the object. The discount value changes from 10.0 to 20.0.
		JsonNode updated = post("/cr/coupons/" + id + "/update", body.replace("{", "{\"id\":" + id + ",").replace("\"discountValue\":10.0", "\"discountValue\":20.0"), 202);
		assertEquals(20.0, updated.at("/data/0/coupon/discountValue").asDouble());
		// A body for another coupon is refused and changes nothing.
		JsonNode mismatch = post("/cr/coupons/" + (id + 1000) + "/update", body.replace("{", "{\"id\":" + id + ",").replace("\"discountValue\":10.0", "\"discountValue\":99.0"), 202);
		// The HTTP status is still 202; the refusal is reported only as 111211 in the status
		// block.
		assertEquals(111211, mismatch.at("/status/statusCode").asInt());
		// Reading the row directly proves that the refused update left 20.0 in place.
		assertEquals(20.0, couponRepository.findById(id).get().getDiscountValue());

		post("/cr/coupons/" + id + "/update?deactivate=true", body.replace("{", "{\"id\":" + id + ","), 202);
		// Deactivation keeps the row but moves its expiry to now or earlier.
		assertTrue(couponRepository.findById(id).get().getExpiryTime() <= System.currentTimeMillis());

		assertEquals("Coupon deleted successfully.", get("/cr/coupons/" + id + "/delete", 200).at("/status/message").asText());
		assertFalse(couponRepository.findById(id).isPresent());
		// A second delete still answers HTTP 200, but its code 111210 sits under
		// data/0/statusDetails rather than in the top-level status.
		assertEquals(111210, get("/cr/coupons/" + id + "/delete", 200).at("/data/0/statusDetails/statusCode").asInt());
	}

	@Test
	void anAccountListsAndSearchesTheCouponsValidForIt() throws Exception {
		long mine = createAccount(unique("holder"), 1).get("id").asLong();
		long other = createAccount(unique("stranger"), 1).get("id").asLong();
		long future = System.currentTimeMillis() + DAY;
		String only = unique("ONLYMINE");
		String all = unique("FORALL");
		// Two coupons are current and two are expired, and one of each is limited to mine.
		create(coupon(only, future, "{\"id\":" + mine + "}", -1, -1, 0, 0, 5, 0));
		create(coupon(all, future, "", -1, -1, 0, 0, 5, 0));
		create(coupon(unique("EXPIRED"), System.currentTimeMillis() - DAY, "", -1, -1, 0, 0, 5, 0));
		String old = unique("OLDMINE");
		create(coupon(old, System.currentTimeMillis() - DAY, "{\"id\":" + mine + "}", -1, -1, 0, 0, 5, 0));

		String forMine = names(get("/cr/coupons/accounts/" + mine, 200).get("data"));
		// An expired coupon stays off the list even when it names this account.
		assertTrue(forMine.contains(only) && forMine.contains(all) && !forMine.contains("EXPIRED") && !forMine.contains(old));
		assertFalse(names(get("/cr/coupons/accounts/" + other, 200).get("data")).contains(only));
		// The lowercase query finds the uppercase name, so the search must ignore case.
		String found = names(get("/cr/coupons/accounts/" + mine + "/search?query=onlymine", 200).get("data"));
		assertTrue(found.contains(only) && !found.contains(all) && !found.contains(old));
	}

	@Test
	void applyChecksExpiryAccountLimitsMinimumAndValueAndRemoveGivesAUseBack() throws Exception {
		long account = createAccount(unique("shopper"), 1).get("id").asLong();
		long stranger = createAccount(unique("outsider"), 1).get("id").asLong();
		long future = System.currentTimeMillis() + DAY;
		// Percentage coupon for account only: 3 global uses, 2 per user, a minimum of 50, 10
		// percent, and a cap of 15.
		long percent = create(coupon(unique("PCT"), future, "{\"id\":" + account + "}", 3, 2, 50, 1, 10, 15));
		// Fixed 40 off for every account, with a single global use and a maximum discount of 0.
		long fixed = create(coupon(unique("FIX"), future, "", 1, 5, 0, 0, 40, 0));

		// 10 percent of 100 is 10; of 250 it is 25, capped at 15.
		assertEquals(10.0, apply(account, percent, 100).at("/data/0/discountedAmount").asDouble());
		assertEquals(15.0, apply(account, percent, 250).at("/data/0/discountedAmount").asDouble());
		// This is the account's third use against a per-user limit of 2, so it is refused with
		// 11125.
		assertEquals(11125, apply(account, percent, 100).at("/status/statusCode").asInt());
		// The refused third call did not add a use.
		assertEquals(2, couponUsageRepository.findByCouponIdAndAccountId(percent, account).getUsageCount());
		assertEquals("success", get("/cr/coupons/accounts/" + account + "/remove?couponId=" + percent, 200).at("/status/status").asText());
		assertEquals(1, couponUsageRepository.findByCouponIdAndAccountId(percent, account).getUsageCount());
		// The stranger has no usage row for this coupon, so there is nothing to give back.
		assertEquals("error", get("/cr/coupons/accounts/" + stranger + "/remove?couponId=" + percent, 200).at("/status/status").asText());

		assertEquals(11123, apply(stranger, percent, 100).at("/status/statusCode").asInt());
		// The remove above brought the count down to 1, so the per-user limit does not mask the
		// minimum check. 49.99 is below the minimum of 50.
		assertEquals(11126, apply(account, percent, 49.99).at("/status/statusCode").asInt());
		// A fixed discount is capped at the amount; its single global use is then spent.
		assertEquals(30.0, apply(stranger, fixed, 30).at("/data/0/discountedAmount").asDouble());
		// The stranger's use spent the one global use, so the holder is refused with 11124 even
		// though the per-user limit is 5.
		assertEquals(11124, apply(account, fixed, 100).at("/status/statusCode").asInt());

		long expired = create(coupon(unique("OLD"), System.currentTimeMillis() - DAY, "", -1, -1, 0, 0, 5, 0));
		assertEquals(11122, apply(account, expired, 100).at("/status/statusCode").asInt());
		long invalid = create(coupon(unique("BIG"), future, "", -1, -1, 0, 1, 120, 0));
		// A 120 percent discount on 100 is refused with 11128.
		assertEquals(11128, apply(account, invalid, 100).at("/status/statusCode").asInt());
		// A refused coupon leaves no usage behind.
		assertNull(couponUsageRepository.findByCouponIdAndAccountId(invalid, account));
	}
}
