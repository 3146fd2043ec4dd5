/*
 * Tests the subscription template and license endpoints under /cr/subscription and /cr/license. It
 * mixes HTTP calls with direct repository writes to set up states that the endpoints then read.
 * The writes save extra template versions and set consumed credits on licenses. Templates loaded
 * at start are looked up by templateId 1 and 2. PaymentProvideBuilder's singleton is switched to
 * paid for one registration and switched back in a finally block.
 */
package com.dorrerio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.repository.LicenseDetailsRepository;
import com.dorrerio.licensing.repository.SubscriptionTemplateRepository;
import com.dorrerio.paymentgateway.builder.PaymentProvideBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J0 to J5 and J19 to J21: templates loaded at start, their registration, listing, update and
 * usage summary, and license details.
 */
class SubscriptionJobsTest extends JobsTestSupport {

	@Autowired
	SubscriptionTemplateRepository subscriptionTemplateRepository;

	@Autowired
	LicenseDetailsRepository licenseDetailsRepository;

	private static String template(long templateId, String serviceName, String parameter, int version,
			String renewalType, String policies) {
		// Only templateId, version, service, parameter, renewal type and policies vary; priority
		// is always 0 and the model and aggregation fields are fixed.
		return "{\"templateId\":" + templateId + ",\"version\":" + version + ",\"priority\":0,\"serviceName\":\""
				+ serviceName + "\",\"parameter\":\"" + parameter + "\",\"licenseModel\":\"usage\",\"operationType\":\"hourly\","
				+ "\"hourlyAggregationType\":\"SUM\",\"overAllAggregationType\":\"CUMULATIVE\",\"thresholdPerUnit\":1,"
				+ "\"renewalType\":\"" + renewalType + "\",\"policies\":[" + policies + "]}";
	}

	@Test
	void startLoadsTemplatesAndRegistersTheirPricesAtTheGateway() throws Exception {
		JsonNode templates = get("/cr/subscription/fetch", 200).get("data");
		// If no template with id 1 was loaded, loadTest stays null and the next line fails with a
		// NullPointerException.
		JsonNode loadTest = null;
		for (JsonNode template : templates) {
			if (template.get("templateId").asLong() == 1) {
				loadTest = template;
			}
		}
		assertEquals("1", loadTest.get("ppTemplateId").asText());
		// Pricing of the first payment mode of the first policy.
		JsonNode pricing = loadTest.at("/policies/0/paymentModes/0/pricing");
		// The free-trial price is skipped; the pro price gets a base and an add-on price.
		assertFalse(pricing.get(0).has("ppPriceId"));
		// PaymentProvideBuilder.createPricing names ids "price_" plus a sequence number, so this
		// prefix shows that the gateway made the price.
		assertTrue(pricing.get(1).get("ppPriceId").asText().startsWith("price_"));
		assertTrue(pricing.get(1).get("ppAddOnPriceId").asText().startsWith("price_"));
	}

	@Test
	void registrationValidatesTheRenewalTypeAndRefusesADuplicate() throws Exception {
		JsonNode saved = post("/cr/subscription/registration", template(41, "RUM", "Page views", 1, "increment", ""), 201);
		assertEquals("RUM", saved.at("/data/0/serviceName").asText());
		// The templateId differs, but the same service, parameter and version is refused with 406.
		post("/cr/subscription/registration", template(42, "RUM", "Page views", 1, "limit", ""), 406);
		// An unknown renewal type is refused with 400, and the message names the field.
		JsonNode invalid = post("/cr/subscription/registration", template(43, "Havoc", "Hits", 1, "weekly", ""), 400);
		assertTrue(invalid.at("/status/message").asText().contains("Renewal Type"));
	}

	@Test
	void templatesOfATypeAreTheLatestVersionsByPriorityWithCountries() throws Exception {
		// Versions 1 and 2 of a service only this test uses, both offering a pro price.
		for (int version = 1; version <= 2; version++) {
			// Saved through the repository, bypassing registration and the gateway. Version 1
			// becomes templateId 34 with policy 3401, and version 2 becomes 35 with policy 3402,
			// each with a subscriptionType 1 price.
			subscriptionTemplateRepository.save(mapper.readValue(template(33 + version, "Synthetic API Test",
					"Tests per month", version, "limit", "{\"policyId\":" + (3400 + version) + ",\"policyName\":\"v\","
							+ "\"paymentModes\":[{\"paymentModeId\":" + (3410 + version) + ",\"label\":\"Monthly\",\"value\":0,"
							+ "\"pricing\":[{\"priceId\":" + (3420 + version) + ",\"unitPrice\":1,\"currency\":\"usd\","
							+ "\"subscriptionType\":1,\"units\":1}]}]}"),
					SubscriptionTemplate.class));
		}

		JsonNode root = get("/cr/subscription/getSubscriptionTemplates/1", 200).at("/data/0");
		JsonNode subscriptions = root.get("subscriptions");
		// Version 2 is expected first, and version 1 must not appear at all.
		assertEquals(35, subscriptions.get(0).get("templateId").asLong());
		for (JsonNode template : subscriptions) {
			assertTrue(template.get("templateId").asLong() != 34, "an older version is listed");
		}
		// Adjacent entries must not decrease in priority.
		for (int i = 1; i < subscriptions.size(); i++) {
			assertTrue(subscriptions.get(i - 1).get("priority").asInt() <= subscriptions.get(i).get("priority").asInt());
		}
		assertEquals(2, root.get("plans").size());
		assertTrue(root.get("countries").size() >= 3);
	}

	@Test
	void updateChangesRenewalTypeAndDescriptionOfAKnownTemplateOnly() throws Exception {
		// The body has no templateId; the template is found by service and parameter.
		String body = "{\"serviceName\":\"Infrastructure Monitoring\",\"parameter\":\"Host per hour\",\"renewalType\":\"increment\",\"description\":\"Hosts\"}";
		JsonNode updated = call(put("/cr/subscription/update"), body, 200).at("/data/0");
		assertEquals("increment", updated.get("renewalType").asText());
		// The start data holds Infrastructure Monitoring, Host per hour, as templateId 2, which is
		// how the change is read back.
		assertEquals("Hosts", subscriptionTemplateRepository.getSubscriptionTemplateByTemplateId(2).getDescription());
		// PUT goes through call() because the base class only offers GET and POST helpers. An
		// unknown service and parameter gives 404.
		call(put("/cr/subscription/update"), "{\"serviceName\":\"Havoc\",\"parameter\":\"Hits\"}", 404);
	}

	@Test
	void summarySplitsUsageAndOverUsageOfCreateYourOwnPlansOnly() throws Exception {
		JsonNode account = createAccount(unique("summary"), 1);
		// Plan type 0 registers with 201 while payments are still refused.
		register(account, 1, 0, 0, LOAD_TEST, 201);
		// PaymentProvideBuilder.payInvoice answers 402 unless this flag is set. The singleton is
		// shared, so the finally block restores refusal for the other tests.
		PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(true);
		try {
			register(account, 1, 1, 0, service("Log Monitoring", "GB per day", 2, 301), 201);
		} finally {
			PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(false);
		}
		List<LicenseDetails> licenses = new ArrayList<>();
		for (LicenseDetails license : licenseDetailsRepository.findAll()) {
			// Licenses made for this account have ids that begin with the account name and an
			// underscore.
			if (license.getCrLicenseId().startsWith(account.get("saasAccountName").asText() + "_")) {
				// Create-your-own: 2 units of 10 credits; pay-as-you-go: no allowance.
				license.setConsumedCredits(license.getTotalCredits() > 0 ? 26 : 7);
				licenses.add(license);
			}
		}
		licenseDetailsRepository.saveAll(licenses);

		JsonNode summary = get("/cr/subscription/getSubscriptionSummary/" + account.get("saasAccountName").asText() + "/proj", 200).get("data");
		assertEquals(2, summary.size());
		for (JsonNode line : summary) {
			if (line.get("planType").asInt() == 1) {
				// 26 consumed against an allowance of 2 * 10 = 20 gives 20 of usage and 26 - 20 =
				// 6 of over-usage.
				assertEquals(20.0, line.get("usage").asDouble());
				assertEquals(6.0, line.get("overUsage").asDouble());
			} else {
				// With no allowance, all 7 credits count as usage and none as over-usage.
				assertEquals(7.0, line.get("usage").asDouble());
				assertEquals(0.0, line.get("overUsage").asDouble());
			}
		}
		// Without the project in the path, the same two lines come back.
		assertEquals(2, get("/cr/subscription/getSubscriptionSummary/" + account.get("saasAccountName").asText(), 200).get("data").size());
	}

	@Test
	void licenseDetailsAreRegisteredOnceFetchedAndDeleted() throws Exception {
		String license = "{\"crLicenseId\":\"LIC-1\",\"serviceName\":\"APM\",\"parameter\":\"Host per hour\",\"licenseModel\":\"usage\",\"units\":5}";
		JsonNode saved = post("/cr/license/registration", license, 201).at("/data/0");
		// One year is 365 * 86,400,000 = 31,536,000,000 ms. Five seconds of slack below and a leap
		// day above are allowed.
		long oneYear = saved.get("licenseEndDate").asLong() - saved.get("licenseStartDate").asLong();
		assertTrue(oneYear >= 365L * 86_400_000 - 5_000 && oneYear <= 366L * 86_400_000);
		// The same crLicenseId again is refused with 406.
		post("/cr/license/registration", license, 406);
		// Zero units are refused with 400.
		post("/cr/license/registration", license.replace("\"units\":5", "\"units\":0"), 400);

		JsonNode fetched = get("/cr/license/get?serviceName=APM&parameter=Host per hour&subscriptionType=1", 200).get("data");
		assertEquals("LIC-1", fetched.get(0).get("crLicenseId").asText());
		// Deletion is keyed by service and parameter in a DELETE body, then checked directly in
		// the repository.
		call(delete("/cr/license/delete"), "{\"serviceName\":\"APM\",\"parameter\":\"Host per hour\"}", 200);
		assertTrue(licenseDetailsRepository.findAll().stream().noneMatch(l -> "LIC-1".equals(l.getCrLicenseId())));
	}
}
