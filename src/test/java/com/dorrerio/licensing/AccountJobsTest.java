/*
 * Drives the account endpoints over HTTP against the running application and checks the results
 * both in the JSON replies and straight in the repositories. Each test creates its own accounts
 * under unique names, so tests share the database but not rows. A registration is checked for the
 * units, credits, dates and prices it gets, for how a pro registration ends the account's own free
 * trials, and for how it refuses bad input. Cards, checkout sessions and deletion are checked at
 * the payment provider instance as well as in the stored rows.
 */
package com.dorrerio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.repository.AccountRepository;
import com.dorrerio.licensing.repository.DeletedAccountRepository;
import com.dorrerio.licensing.repository.TaxRegistrationRepository;
import com.dorrerio.paymentgateway.builder.PaymentProvideBuilder;
import com.dorrerio.paymentgateway.model.request.stripe.CardInfo;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J6 to J18: accounts, their license registrations, cards, checkout and deletion.
 */
class AccountJobsTest extends JobsTestSupport {

	@Autowired
	AccountRepository accountRepository;

	@Autowired
	TaxRegistrationRepository taxRegistrationRepository;

	@Autowired
	DeletedAccountRepository deletedAccountRepository;

	@Test
	void createGetAndUpdateAnAccountWithItsGatewayCustomerAndOneTaxRegistration() throws Exception {
		// The name is kept so the same account can be created a second time below.
		String name = unique("acct");
		JsonNode pro = createAccount(name, 1);
		// Only the account created with 1 gets a gateway customer id; the one created with 0 has
		// no such field at all.
		assertTrue(pro.get("ppCustomerId").asText().startsWith("cus_"));
		assertFalse(createAccount(unique("trial"), 0).has("ppCustomerId"));
		// Created again: the same row and customer, and no second registration for US/CA.
		assertEquals(pro.get("id"), createAccount(name, 1).get("id"));
		assertNotNull(taxRegistrationRepository.getTaxRegistrationByCCAndState("US", "CA"));

		// getAccount answers 201 with the matching account as the first element of data.
		JsonNode found = post("/cr/account/getAccount", accountBody(pro), 201).at("/data/0");
		assertEquals(pro.get("ppCustomerId"), found.get("ppCustomerId"));

		// Adds fields by replacing the closing brace, which assumes accountBody is flat JSON with
		// a single '}'; a nested object would get the fields spliced into it.
		String update = accountBody(pro).replace("}", ",\"ppCustomerId\":\"" + pro.get("ppCustomerId").asText()
				+ "\",\"subscriptionType\":1,\"country\":\"US\",\"state\":\"NY\",\"city\":\"Albany\"}");
		assertEquals("Albany", post("/cr/account/updateAccount", update, 201).at("/data/0/city").asText());
		// Moving the account to NY creates a tax registration for that state as well.
		assertNotNull(taxRegistrationRepository.getTaxRegistrationByCCAndState("US", "NY"));
		// A body with no account name is refused with 400.
		post("/cr/account/createAccount", "{\"saasProjectName\":\"proj\",\"saasEmail\":\"x@example.com\"}", 400);
	}

	@Test
	void freeTrialRegistrationTakesEveryFreeTrialServiceWithItsUnitsAndEndDate() throws Exception {
		JsonNode account = createAccount(unique("ft"), 0);
		JsonNode association = register(account, 0, 0, 0, "", 201).at("/data/0");
		assertEquals(3, association.get("licenseDetails").size());
		for (JsonNode license : association.get("licenseDetails")) {
			assertEquals(10, license.get("units").asLong());
			// Units times the template's threshold: 10 for Load Test, 100 for Log Monitoring (10 a unit).
			assertEquals(10 * license.get("creditsPerUnit").asDouble(), license.get("totalCredits").asDouble());
			// The epoch-millisecond difference is divided by a day; integer division drops the
			// remainder, so a span a few milliseconds short of 14 days reads as 13, hence the
			// range.
			long days = (license.get("licenseEndDate").asLong() - license.get("licenseStartDate").asLong()) / 86_400_000;
			assertTrue(days >= 13 && days <= 14);
			// A template id of 2, for example, must give price id 211.
			assertEquals(license.get("templateId").asLong() * 100 + 11, license.get("priceId").asLong());
		}
	}

	@Test
	void proRegistrationCancelsTheAccountsOwnFreeTrialsOfTheSameServices() throws Exception {
		JsonNode account = createAccount(unique("upgrade"), 1);
		JsonNode other = createAccount(unique("other"), 0);
		register(account, 0, 0, 0, "", 201);
		register(other, 0, 0, 0, "", 201);

		JsonNode payg = register(account, 1, 0, 0, LOAD_TEST + "," + INFRA, 201).at("/data/0/licenseDetails");
		for (JsonNode license : payg) {
			// Pay-as-you-go licenses have no unit or credit limit and store -1 for both.
			assertEquals(-1, license.get("units").asLong());
			assertEquals(-1.0, license.get("totalCredits").asDouble());
		}
		assertEquals(112, payg.get(0).get("priceId").asLong());

		// Only the free-trial associations (subscription type 0) are checked: Load Test and
		// Infrastructure Monitoring, both registered here as pay-as-you-go, end at status 0, while
		// Log Monitoring keeps 1.
		for (AccountLicenseAssociation ala : associations(account)) {
			if (ala.getSubscriptionType() == 0) {
				for (LicenseDetails license : ala.getLicenseDetails()) {
					boolean upgraded = !license.getServiceName().equals("Log Monitoring");
					assertEquals(upgraded ? 0 : 1, license.getLicenseStatus(), license.getServiceName());
				}
			}
		}
		// The other account's trial keeps status 1, so the cancellation touches only the
		// registering account.
		for (LicenseDetails license : associations(other).get(0).getLicenseDetails()) {
			assertEquals(1, license.getLicenseStatus());
		}
	}

	@Test
	void registrationRefusesAnEmptyProListUnitsUnderOneAndAnUnknownService() throws Exception {
		JsonNode account = createAccount(unique("bad"), 1);
		// Each refusal answers 404, not 400: a pro request with no services, a service with 0
		// units, and an unknown service name.
		assertTrue(register(account, 1, 0, 0, "", 404).at("/status/message").asText().contains("mandatory"));
		register(account, 1, 0, 0, service("Load Test", "Virtual user hour", 0, 101), 404);
		register(account, 1, 0, 0, service("Nothing", "Virtual user hour", 1, 101), 404);
		// No refused request leaves an association behind.
		assertTrue(associations(account).isEmpty());
	}

	@Test
	void associationsAreListedDescribedAndCancelledOnceAllTheirLicensesAre() throws Exception {
		JsonNode account = createAccount(unique("cancel"), 1);
		String crLicenseId = register(account, 1, 0, 0, LOAD_TEST + "," + INFRA, 201).at("/data/0/crLicenseId").asText();
		String name = account.get("saasAccountName").asText();

		// Lookup by account and project returns the registered license id; without its query
		// parameters it is refused with 400.
		assertEquals(crLicenseId, get("/cr/account/get?accountName=" + name + "&projectName=proj", 200).at("/data/0/crLicenseId").asText());
		get("/cr/account/get", 400);
		call(put("/cr/account/update"), "{\"accountName\":\"" + name + "\",\"projectName\":\"proj\",\"description\":\"main\"}", 200);
		assertEquals("main", associations(account).get(0).getDescription());

		String cancel = "{\"licenseDetailsList\":[{\"crLicenseId\":\"" + crLicenseId + "\",\"serviceName\":\"Load Test\",\"parameter\":\"Virtual user hour\"}]}";
		// Cancelling one of the two licenses leaves the association active (1); cancelling the
		// second sets it to 0.
		assertEquals("success", post("/cr/account/cancelLicenseSubscription", cancel, 200).at("/status/status").asText());
		assertEquals(1, associations(account).get(0).getAccountStatus());
		post("/cr/account/cancelLicenseSubscription", cancel.replace("Load Test", "Infrastructure Monitoring").replace("Virtual user hour", "Host per hour"), 200);
		assertEquals(0, associations(account).get(0).getAccountStatus());
		// An unknown license id still answers 200, with status error in the body.
		assertEquals("error", post("/cr/account/cancelLicenseSubscription", cancel.replace(crLicenseId, "none_1"), 200).at("/status/status").asText());
	}

	@Test
	void cardsCheckoutAndDeletionGoThroughTheGateway() throws Exception {
		JsonNode account = createAccount(unique("cards"), 1);
		String customerId = account.get("ppCustomerId").asText();
		CardInfo card = new CardInfo();
		card.setBrand("visa");
		card.setCardNumber("4242");
		// The card is added straight at the provider instance, not through the API, so getCards
		// can list it only by reading the gateway.
		PaymentProvideBuilder.getPaymentProviderInstance().addCard(customerId, card);

		JsonNode cards = post("/cr/account/getCards", accountBody(account), 200).get("data");
		assertEquals("visa", cards.get(0).get("brand").asText());
		get("/cr/account/deleteCard/" + cards.get(0).get("ppPaymentMethodId").asText(), 200);
		// After deleteCard is called with the payment method id from the listing, no card is left.
		assertEquals(0, post("/cr/account/getCards", accountBody(account), 200).get("data").size());

		JsonNode session = post("/cr/account/createCheckoutSession", "{\"customerId\":\"" + customerId
				+ "\",\"successUrl\":\"http://localhost/ok\",\"cancelUrl\":\"http://localhost/no\"}", 200).at("/data/0");
		assertTrue(session.get("sessionId").asText().startsWith("cs_"));
		// The session URL ends with its own session id.
		assertTrue(session.get("sessionUrl").asText().endsWith(session.get("sessionId").asText()));

		// A registration is made first so that deletion also has an association to remove.
		register(account, 1, 0, 0, LOAD_TEST, 201);
		// The reply body is a bare JSON string, read with asText on the root.
		assertEquals("Account deleted successfully.", post("/cr/account/delete", accountBody(account), 200).asText());
		assertNull(accountRepository.findByAccountProjectAndEmail(account.get("saasAccountName").asText(), "proj", account.get("saasEmail").asText()));
		assertTrue(associations(account).isEmpty());
		// The deleted-account record keeps the gateway customer id for the later cleanup.
		assertTrue(deletedAccountRepository.findAll().stream().anyMatch(d -> customerId.equals(d.getPpCustomerId())));
		// Deleting an account that no longer exists answers 500.
		post("/cr/account/delete", accountBody(account), 500);
	}
}
