/*
 * Sends consumption feeds through the feed endpoint, runs the hourly aggregation job directly, and
 * checks the stored aggregates, license consumption, feed status and the usage series read back
 * per frequency. Accounts and licenses are backdated after registration so that feeds timed hours
 * earlier fall inside their lifetime. Slots are whole UTC hours counted back from the current one.
 * The last test calls the allocation method on AppConfig directly to trace how one slot's units
 * are split between free-trial, create-your-own and pay-as-you-go licenses, and what each share
 * costs.
 */
package com.dorrerio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.licensing.configuration.AppConfig;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.AggregatedConsumption;
import com.dorrerio.licensing.entity.Consumptions;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.repository.AggregatedConsumptionRepository;
import com.dorrerio.licensing.repository.ConsumptionRepository;
import com.dorrerio.paymentgateway.builder.PaymentProvideBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * J22, J23 and J33: consumption feeds, the hourly aggregation and the usage series, and the rules
 * by which a slot's consumption is spread over licenses.
 */
class ConsumptionJobsTest extends JobsTestSupport {

	/**
	 * One hour in milliseconds; slot starts are whole multiples of it counted back from
	 * currentHour().
	 */
	private static final long HOUR = 3_600_000L;

	@Autowired
	AppConfig appConfig;

	@Autowired
	AggregatedConsumptionRepository aggregatedConsumptionRepository;

	@Autowired
	ConsumptionRepository consumptionRepository;

	/** Start of the current hour (UTC). */
	private static long currentHour() {
		// At 14:37 UTC, for example, this gives 14:00 of that day.
		return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/** Moves the account's registrations and license starts back, as if made hours ago. */
	private void registeredHoursAgo(JsonNode account, int hours) {
		// Scans every association and shifts only this account's, saving each so that the
		// aggregation sees the new dates.
		for (AccountLicenseAssociation ala : accountLicenseAssociationRepository.findAll()) {
			if (ala.getAccountName().equals(account.get("saasAccountName").asText())) {
				ala.setRegistrationDate(ala.getRegistrationDate() - hours * HOUR);
				ala.getLicenseDetails().forEach(l -> l.setLicenseStartDate(l.getLicenseStartDate() - hours * HOUR));
				accountLicenseAssociationRepository.save(ala);
			}
		}
	}

	private static String item(String serviceId, String parameterId, double usage, long endTime, long duration, int slotId) {
		// endTime goes into currentTimestamp; duration and slotId pass through as given, and usage
		// is written as a Java double, so 4 becomes 4.0.
		return "{\"serviceId\":\"" + serviceId + "\",\"parameterId\":\"" + parameterId + "\",\"usage\":" + usage
				+ ",\"duration\":" + duration + ",\"currentTimestamp\":" + endTime + ",\"slotId\":" + slotId + "}";
	}

	private static String secretKey(JsonNode account) {
		// Base64 of the account name, '$' and the fixed project name proj; the feed body carries
		// no other account field, so this key alone ties a feed to its account.
		return Base64.getEncoder().encodeToString((account.get("saasAccountName").asText() + "$proj").getBytes());
	}

	private JsonNode feed(JsonNode account, long streamId, String... items) throws Exception {
		// Expects 201 even when some or all items fail; failures are reported per item in the
		// body.
		return post("/cr/consumption/feed", "{\"secretKey\":\"" + secretKey(account) + "\",\"streamId\":" + streamId
				+ ",\"consumptionDetails\":[" + String.join(",", items) + "]}", 201);
	}

	/** Fires the hourly job as its scheduler does, with the hourly cron. */
	private void hourlyAggregation() {
		// HourlyAggregation reads this field; with the every-hour expression it aggregates the
		// hour just ended, the slot the assertions read at currentHour() - HOUR.
		ReflectionTestUtils.setField(appConfig, "hourlySchedulerCron", "0 0 * * * *");
		appConfig.HourlyAggregation();
	}

	private Map<String, AggregatedConsumption> aggregates(JsonNode account) {
		// Keyed by service name and slot start; toMap throws on a duplicate key, so two aggregates
		// for one service and slot would fail the test.
		return aggregatedConsumptionRepository.findAll().stream()
				.filter(ac -> ac.getAccountName().equals(account.get("saasAccountName").asText()))
				.collect(Collectors.toMap(ac -> ac.getServiceName() + "@" + ac.getSlotStartTime(), ac -> ac));
	}

	private Map<String, LicenseDetails> licenses(JsonNode account, int subscriptionType) {
		Map<String, LicenseDetails> licenses = new HashMap<>();
		for (AccountLicenseAssociation ala : accountLicenseAssociationRepository.findAll()) {
			// Keyed by service name and plan type; a later association with the same key replaces
			// an earlier one.
			if (ala.getAccountName().equals(account.get("saasAccountName").asText()) && ala.getSubscriptionType() == subscriptionType) {
				ala.getLicenseDetails().forEach(l -> licenses.put(l.getServiceName() + "@" + ala.getPlanType(), l));
			}
		}
		return licenses;
	}

	@Test
	void feedsAreStoredWithTheirStatusAndTheLastSlotIsAggregatedByTheHourlyJob() throws Exception {
		JsonNode account = createAccount(unique("feed"), 0);
		register(account, 0, 0, 0, "", 201);
		// Backdated four hours so that the previous hour's feeds fall after registration.
		registeredHoursAgo(account, 4);
		// Half an hour before the current hour, inside the slot the hourly job aggregates.
		long end = currentHour() - HOUR / 2;
		// Stream 1 reads 4 then 6 in slot 1 and 5 in slot 2; stream 2 reads 3 in slot 1. Per slot:
		// 9 and 5, so SUM 14, MAX 9 and AVG 7.
		for (String[] service : new String[][] { { "S1", "P1" }, { "S2", "P2" }, { "S6", "P4" } }) {
			feed(account, 1, item(service[0], service[1], 4, end, 1000, 1), item(service[0], service[1], 6, end, 1000, 1),
					item(service[0], service[1], 5, end, 1000, 2));
			feed(account, 2, item(service[0], service[1], 3, end, 1000, 1));
		}
		// In stream 3 an unknown service and a 5-hour duration are each refused with 404, while
		// the zero-usage item in slot 3 is accepted, so the request partly fails.
		JsonNode partial = feed(account, 3, item("S99", "P1", 1, end, 1000, 1), item("S1", "P1", 1, end, 5 * HOUR, 1),
				item("S1", "P1", 0, end, 1000, 3));
		assertEquals("Request failed for partial Services and Parameters.", partial.at("/status/message").asText());
		assertEquals(404, partial.at("/data/0/consumptionDetails/0/status/statusCode").asInt());
		assertEquals(404, partial.at("/data/0/consumptionDetails/1/status/statusCode").asInt());
		// Tags past their column fail every save: each item and the overall message tell it.
		JsonNode unsaved = post("/cr/consumption/feed", "{\"secretKey\":\"" + secretKey(account) + "\",\"tags\":{\"t\":\"" + "x".repeat(10001) + "\"},\"consumptionDetails\":[" + item("S1", "P1", 1, end, 1000, 1) + "]}", 201);
		assertEquals("Request failed for all Services and Parameters.", unsaved.at("/status/message").asText());
		assertEquals("Exception occurred while saving feed in database.", unsaved.at("/data/0/consumptionDetails/0/status/message").asText());
		// A bad secret key is refused with 400.
		post("/cr/consumption/feed", "{\"secretKey\":\"x\",\"consumptionDetails\":[" + item("S1", "P1", -1, end, 1000, 1) + "]}", 400);

		hourlyAggregation();

		Map<String, AggregatedConsumption> aggregates = aggregates(account);
		long slot = currentHour() - HOUR;
		// Load Test records 10 rather than the 14 summed above.
		assertEquals(10.0, aggregates.get("Load Test@" + slot).getUsageCredits());
		assertEquals(9.0, aggregates.get("Infrastructure Monitoring@" + slot).getUsageCredits());
		// Log Monitoring stores 0.7 units for the 7 averaged, at 10 a unit.
		assertEquals(7.0, aggregates.get("Log Monitoring@" + slot).getUsageUnits() * 10);
		Map<String, LicenseDetails> trial = licenses(account, 0);
		// Load Test used up its 10 units and expired; the others stay active.
		assertEquals(3, trial.get("Load Test@0").getLicenseStatus());
		assertEquals(1, trial.get("Infrastructure Monitoring@0").getLicenseStatus());
		assertEquals(0.7, trial.get("Log Monitoring@0").getConsumedUnits(), 1e-9);
		List<Consumptions> feeds = consumptionRepository.findFeedByAccountNameProjectNameInConsumptions(account.get("saasAccountName").asText(), "proj");
		// A feed is processed (1) exactly when it is valid. The two invalid feeds are the 404
		// items of stream 3, while items that failed to save were not stored at all.
		assertTrue(feeds.stream().allMatch(c -> c.isValidFeed() == (c.getProcessed() == 1)));
		assertEquals(2, feeds.stream().filter(c -> !c.isValidFeed()).count());
	}

	@Test
	void usageSeriesSumsCumulativeAndTakesTheMaxOfIncrementalUsageForEveryFrequency() throws Exception {
		JsonNode account = createAccount(unique("series"), 1);
		register(account, 1, 0, 0, LOAD_TEST + "," + INFRA, 201);
		registeredHoursAgo(account, 4);
		long hour = currentHour();
		// Stream 1 feeds 6 and then 4 to both services, in slots three hours back and half an hour
		// back.
		feed(account, 1, item("S1", "P1", 6, hour - 3 * HOUR + 60_000, 1000, 1), item("S2", "P2", 6, hour - 3 * HOUR + 60_000, 1000, 1),
				item("S1", "P1", 4, hour - HOUR / 2, 1000, 1), item("S2", "P2", 4, hour - HOUR / 2, 1000, 1));
		hourlyAggregation();

		// Every frequency regroups the same aggregates, so the totals must match for each.
		for (int frequency = 0; frequency <= 4; frequency++) {
			String request = "{\"accountName\":\"" + account.get("saasAccountName").asText() + "\",\"projectName\":\"proj\","
					+ "\"serviceName\":\"%s\",\"parameter\":\"%s\",\"frequency\":" + frequency + "}";
			JsonNode hosts = post("/cr/consumption/getUsageBasedOnGranularity", String.format(request, "Infrastructure Monitoring", "Host per hour"), 200).at("/data/0");
			double sum = 0, cost = 0;
			for (int i = 0; i < hosts.get("usages").size(); i++) {
				sum += hosts.get("usages").get(i).asDouble();
				cost += hosts.get("costing").get(i).asDouble();
				// No point lies after the current hour.
				assertTrue(hosts.get("timestamps").get(i).asLong() <= hour);
			}
			// Infrastructure Monitoring is cumulative: its points add up to 6 + 4 = 10 at every
			// frequency.
			assertEquals(10.0, sum);
			// Pay-as-you-go cumulative price: 2 a unit.
			assertEquals(20.0, cost, 1e-9);
			JsonNode load = post("/cr/consumption/getUsageBasedOnGranularity", String.format(request, "Load Test", "Virtual user hour"), 200).at("/data/0");
			double max = 0;
			for (JsonNode usage : load.get("usages")) {
				max = Math.max(max, usage.asDouble());
			}
			// Load Test is incremental: its largest point is the larger reading, 6, not a sum.
			assertEquals(6.0, max);
		}
		// A request with only an account name and a frequency is refused with 400.
		post("/cr/consumption/getUsageBasedOnGranularity", "{\"accountName\":\"x\",\"frequency\":0}", 400);
	}

	@Test
	void aBacklogSlotIsRecomputedFromAllItsFeeds() throws Exception {
		JsonNode account = createAccount(unique("backlog"), 1);
		register(account, 1, 0, 0, LOAD_TEST, 201);
		registeredHoursAgo(account, 5);
		long end = currentHour() - 3 * HOUR + 600_000;
		// A slot three hours back, ten minutes into it.
		feed(account, 1, item("S1", "P1", 4, end, 1000, 1));
		hourlyAggregation();
		// A second stream's reading for the same slot arrives after that slot was already
		// aggregated.
		feed(account, 2, item("S1", "P1", 6, end, 1000, 1));
		hourlyAggregation();

		Map<String, AggregatedConsumption> aggregates = aggregates(account);
		// The slot is recomputed from both feeds into a single aggregate of 4 + 6 = 10, and the
		// license ends with 10 consumed credits in total.
		assertEquals(1, aggregates.size());
		assertEquals(10.0, aggregates.get("Load Test@" + (currentHour() - 3 * HOUR)).getUsageCredits());
		assertEquals(10.0, licenses(account, 1).get("Load Test@0").getConsumedCredits());
	}

	@Test
	void consumptionGoesToFreeTrialsThenCreditsThenPayAsYouGoThenOverUsage() throws Exception {
		JsonNode account = createAccount(unique("order"), 1);
		PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(true);
		try {
			// Create-your-own (1/1) with 3 units each of Load Test and Infrastructure Monitoring;
			// it needs payments to succeed.
			register(account, 1, 1, 0, service("Load Test", "Virtual user hour", 3, 101) + ","
					+ service("Infrastructure Monitoring", "Host per hour", 3, 201), 201);
		} finally {
			PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(false);
		}
		// Then pay-as-you-go Infrastructure Monitoring (1/0) and a free trial of both services
		// (0/0).
		register(account, 1, 0, 0, INFRA, 201);
		register(account, 0, 0, 0, LOAD_TEST + "," + INFRA, 201);
		for (AccountLicenseAssociation ala : accountLicenseAssociationRepository.findAll()) {
			if (ala.getAccountName().equals(account.get("saasAccountName").asText()) && ala.getPlanType() == 1 && ala.getSubscriptionType() == 1) {
				// Each create-your-own license has already used 2 credits.
				ala.getLicenseDetails().forEach(l -> l.setConsumedCredits(2));
				accountLicenseAssociationRepository.save(ala);
			}
		}
		String name = account.get("saasAccountName").asText();
		long now = System.currentTimeMillis();

		// Cumulative: the free trial takes its 10, create-your-own what is left of 3 after 2, and
		// pay-as-you-go the rest.
		Map<String, Double[]> hosts = byLicense(appConfig.getLicenseMapWithConsumptionUnits(name, "proj", "Infrastructure Monitoring", "Host per hour", 14, now));
		// Traced: 14 = 10 to the trial + 1 to create-your-own + 3 to pay-as-you-go; index 4 holds
		// the cost, 1 × 2 = 2 and 3 × 2 = 6.
		assertEquals(10.0, hosts.get("0/0")[0]);
		assertEquals(1.0, hosts.get("1/1")[1]);
		assertEquals(2.0, hosts.get("1/1")[4]);
		assertEquals(3.0, hosts.get("1/0")[1]);
		assertEquals(6.0, hosts.get("1/0")[4]);

		// Incremental: create-your-own offers its whole 3 again, and with no pay-as-you-go the last
		// 17 are its over-usage at the add-on price; its usage is priced by the hour of the month.
		Map<String, Double[]> load = byLicense(appConfig.getLicenseMapWithConsumptionUnits(name, "proj", "Load Test", "Virtual user hour", 30, now));
		// Traced: 30 = 10 to the trial + 3 to create-your-own + 17 over its units.
		assertEquals(10.0, load.get("0/0")[1]);
		assertEquals(3.0, load.get("1/1")[1]);
		assertEquals(17.0, load.get("1/1")[2]);
		// Taken from the UTC date; in a 30-day month this is 720, so the expected cost is 6 / 720
		// + 51 ≈ 51.0083.
		double hoursInMonth = LocalDateTime.now(ZoneOffset.UTC).toLocalDate().lengthOfMonth() * 24;
		assertEquals(3 * 2.0 / hoursInMonth + 17 * 3.0, load.get("1/1")[4], 1e-9);
		assertFalse(load.containsKey("1/0"));
	}

	/** Keys the allocation by "subscriptionType/planType" of each license's association. */
	private Map<String, Double[]> byLicense(Map<LicenseDetails, Double[]> allocation) {
		// Finds each license's association by crLicenseId among all stored associations; two
		// associations with the same types share a key, and the last one found wins.
		Map<String, Double[]> byLicense = new HashMap<>();
		for (Map.Entry<LicenseDetails, Double[]> entry : allocation.entrySet()) {
			for (AccountLicenseAssociation ala : accountLicenseAssociationRepository.findAll()) {
				if (ala.getCrLicenseId().equals(entry.getKey().getCrLicenseId())) {
					byLicense.put(ala.getSubscriptionType() + "/" + ala.getPlanType(), entry.getValue());
				}
			}
		}
		return byLicense;
	}
}
