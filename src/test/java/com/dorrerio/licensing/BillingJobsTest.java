/*
 * Checks billing end to end: invoices made at registration, on demand and by the billing
 * scheduler, their payment by the payment scheduler, the webhook that updates them, the daily
 * removal of old deleted accounts and the decryption of tokens. Tests set up state through the
 * HTTP endpoints, then edit stored licenses and accounts directly to stage consumption or due
 * dates, and call the scheduled jobs on AppConfig themselves. Whether gateway payments succeed is
 * a switch on the shared provider instance; the default is failing, and every test that turns it
 * on turns it off again in a finally block. Amounts follow prices of 2 a unit, 3 a unit for add-on
 * usage, with units billed whole.
 */
package com.dorrerio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.licensing.configuration.AppConfig;
import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.DeletedAccount;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.repository.AccountRepository;
import com.dorrerio.licensing.repository.DeletedAccountRepository;
import com.dorrerio.licensing.repository.InvoiceRepository;
import com.dorrerio.licensing.services.PaymentGatewayService;
import com.dorrerio.licensing.transactional.FeedBusinessLogic;
import com.dorrerio.paymentgateway.builder.PaymentProvideBuilder;
import com.dorrerio.paymentgateway.model.request.stripe.InvoiceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PriceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.StripeRequest;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J16, J17, J32 and J34 to J37: invoices on demand and by the billing job, their payment, the
 * webhook, the cleanup of deleted accounts and the token decryption.
 */
class BillingJobsTest extends JobsTestSupport {

	/**
	 * One day in milliseconds, for due dates and invoice windows stored as epoch milliseconds.
	 */
	private static final long DAY = 86_400_000L;

	@Autowired
	AppConfig appConfig;

	@Autowired
	AccountRepository accountRepository;

	@Autowired
	InvoiceRepository invoiceRepository;

	@Autowired
	DeletedAccountRepository deletedAccountRepository;

	@Autowired
	PaymentGatewayService paymentGatewayService;

	@Autowired
	FeedBusinessLogic feedBusinessLogic;

	/** Changes the licenses of one association of the account (by plan type and service) and saves it. */
	private void changeLicenses(JsonNode account, int planType, Consumer<AccountLicenseAssociation> change) {
		// Applies the change to every association of the account with that plan type and saves
		// each, so that later repository reads and the jobs see it.
		for (AccountLicenseAssociation ala : associations(account)) {
			if (ala.getPlanType() == planType) {
				change.accept(ala);
				accountLicenseAssociationRepository.save(ala);
			}
		}
	}

	/**
	 * Filters every stored invoice in memory by account id; callers treat the last element as the
	 * newest.
	 */
	private List<Invoice> invoices(JsonNode account) {
		return invoiceRepository.findAll().stream().filter(i -> i.getAccount().getId() == account.get("id").asLong())
				.collect(Collectors.toList());
	}

	/**
	 * Reads an invoice back from the provider instance by its id alone; the reply data is cast to
	 * StripeRequest to reach the invoice info and its price lines.
	 */
	private static InvoiceInfo atGateway(String invoiceId) {
		StripeRequest request = new StripeRequest();
		request.setInvoiceInfo(new InvoiceInfo());
		request.getInvoiceInfo().setInvoiceId(invoiceId);
		return ((StripeRequest) PaymentProvideBuilder.getPaymentProviderInstance().getInvoice(request).getData()).getInvoiceInfo();
	}

	/**
	 * Midnight UTC of the date in epoch milliseconds, the form in which renewal, due and window
	 * dates are stored.
	 */
	private static long millis(LocalDate date) {
		return date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	@Test
	void createYourOwnPlanIsSavedOnlyWhenTheGatewayTakesThePaymentAndBilledProRata() throws Exception {
		JsonNode account = createAccount(unique("cyop"), 1);
		String hosts = service("Infrastructure Monitoring", "Host per hour", 3, 201);
		// With payments failing, a create-your-own registration is refused with 400, and nothing
		// is saved but one failed invoice with status 2.
		assertTrue(register(account, 1, 1, 0, hosts, 400).at("/status/message").asText().contains("failed"));
		assertTrue(associations(account).isEmpty());
		assertEquals(1, invoices(account).size());
		assertEquals(2, invoices(account).get(0).getInvoiceStatus());

		// The switch is reset in finally so that a failing assertion cannot leave payments
		// succeeding for later tests.
		PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(true);
		try {
			JsonNode association = register(account, 1, 1, 0, hosts, 201).at("/data/0");
			// The monthly pro price of policy 201, 3 units of 1 credit each, renewed next month.
			assertEquals(212, association.at("/licenseDetails/0/priceId").asLong());
			assertEquals(3.0, association.at("/licenseDetails/0/totalCredits").asDouble());
			// Renewal falls on the first of next month at midnight UTC.
			assertEquals(millis(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1)), association.get("renewLicenseDate").asLong());
		} finally {
			PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(false);
		}
		// The paid invoice, status 1, comes from the second attempt.
		Invoice invoice = invoices(account).stream().filter(i -> i.getInvoiceStatus() == 1).findFirst().get();
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// The fraction of the month already gone: on the 16th of a 30-day month it is 15/30 = 0.5,
		// so 600 * 0.5 = 300 cents come off and the total is 3.0.
		double ratio = (double) (today.getDayOfMonth() - 1) / today.lengthOfMonth();
		// 3 units at 2, less the part of the month already gone, in whole cents.
		assertEquals(6.0 - (long) (600 * ratio) / 100.0, invoice.getTotalAmount(), 1e-9);
		PriceInfo line = atGateway(invoice.getInvoiceId()).getPriceInfo().get(0);
		// On the first of the month the ratio is 0, and the coupon text is not checked.
		if (ratio > 0) {
			assertEquals("PRO RATA - Adjustment for " + (today.getDayOfMonth() - 1) + " of " + today.lengthOfMonth() + " days.", line.getCouponName());
		}
		assertEquals(3, line.getQuantity());
	}

	@Test
	void onDemandInvoiceBillsTheMonthSoFarAndMovesTheStoredAccountsWindow() throws Exception {
		JsonNode account = createAccount(unique("demand"), 1);
		register(account, 1, 0, 0, INFRA, 201);
		changeLicenses(account, 0, ala -> ala.getLicenseDetails().forEach(l -> l.setConsumedUnits(3.5)));

		// The request body holds only the account fields; the invoice is the first element of
		// data.
		JsonNode invoice = post("/cr/account/generateInvoiceOnUserDemand", accountBody(account), 200).at("/data/0");
		// 3.5 units bill as 4 at 2; due 15 days after the first of the month.
		assertEquals(8.0, invoice.get("totalAmount").asDouble());
		assertEquals(millis(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)) + 15 * DAY, invoice.get("dueDate").asLong());
		// The stored account is the same row and now has an invoice window end set by the
		// on-demand run.
		JsonNode stored = post("/cr/account/getAccount", accountBody(account), 201).at("/data/0");
		assertEquals(account.get("id"), stored.get("id"));
		assertTrue(stored.get("nextInvoiceToDate").asLong() > 0);

		// Another account's invoice is in neither of this account's lists.
		JsonNode other = createAccount(unique("demand"), 1);
		register(other, 1, 0, 0, INFRA, 201);
		changeLicenses(other, 0, ala -> ala.getLicenseDetails().forEach(l -> l.setConsumedUnits(1)));
		post("/cr/account/generateInvoiceOnUserDemand", accountBody(other), 200);

		// invoiceStatus picks the list, and -1 for both startTime and endTime sets no time limit,
		// as the checks below bear out.
		String url = "/cr/account/getInvoices?invoiceStatus=%d&startTime=%d&endTime=%d";
		long now = System.currentTimeMillis();
		// Statuses 3 and 0 both list exactly this account's one invoice, so the other account's
		// invoice is left out; status 1, paid, does not list it.
		JsonNode all = post(String.format(url, 3, -1, -1), accountBody(account), 200).get("data");
		assertEquals(List.of(invoice.get("invoiceId").asText()), all.findValuesAsText("invoiceId"));
		assertEquals(List.of(invoice.get("invoiceId").asText()), post(String.format(url, 0, -1, -1), accountBody(account), 200).get("data").findValuesAsText("invoiceId"));
		assertFalse(post(String.format(url, 1, -1, -1), accountBody(account), 200).get("data").findValuesAsText("invoiceId")
				.contains(invoice.get("invoiceId").asText()));
		// A window that ended a day ago leaves out an invoice made just now.
		assertEquals(0, post(String.format(url, 3, now - 2 * DAY, now - DAY), accountBody(account), 200).get("data").size());
	}

	@Test
	void billingInvoicesDueAccountsRenewsResetsAndCancelsAndMovesTheWindow() throws Exception {
		// A trial account with a registration exists only to check that billing skips it.
		JsonNode trial = createAccount(unique("billtrial"), 0);
		register(trial, 0, 0, 0, "", 201);
		JsonNode account = createAccount(unique("billed"), 1);
		// The create-your-own Load Test with 3 units needs a successful payment to register.
		PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(true);
		try {
			register(account, 1, 1, 0, service("Load Test", "Virtual user hour", 3, 101), 201);
		} finally {
			PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(false);
		}
		register(account, 1, 0, 0, INFRA + "," + service("Log Monitoring", "GB per day", 1, 301), 201);
		// Renewal is set to the first of this month so that the create-your-own association is due
		// when billing runs.
		long renewNow = millis(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1));
		// Create-your-own: 3 bought, 5.2 used and due for renewal. Pay-as-you-go: 12.2 hosts used,
		// and a Log Monitoring license whose cancellation is in progress.
		changeLicenses(account, 1, ala -> {
			ala.setRenewLicenseDate(renewNow);
			ala.getLicenseDetails().forEach(l -> { l.setConsumedUnits(5.2); l.setConsumedCredits(5.2); });
		});
		changeLicenses(account, 0, ala -> ala.getLicenseDetails().forEach(l -> {
			if (l.getServiceName().equals("Log Monitoring")) {
				l.setLicenseStatus((short) 2);
			} else {
				l.setConsumedUnits(12.2);
				l.setConsumedCredits(12.2);
			}
		}));
		// Moves the account's invoice window to last month, ending at the first of this month, so
		// that billing treats the account as due.
		Account stored = accountRepository.findById(account.get("id").asLong()).get();
		long previousTo = stored.getNextInvoiceFromDate();
		stored.setNextInvoiceFromDate(millis(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).minusMonths(1)));
		stored.setNextInvoiceToDate(renewNow);
		accountRepository.save(stored);
		// The stored from-date was already set before it was overwritten above.
		assertTrue(previousTo > 0);

		// The scheduled billing job, called directly.
		appConfig.BillingScheduler();

		List<Invoice> invoices = invoices(account);
		Invoice invoice = invoices.get(invoices.size() - 1);
		// Add-on 5.2 - 3 = 2.2, billed 3 at 3; renewal 3 at 2; pay-as-you-go 13 at 2.
		assertEquals(9.0 + 6.0 + 26.0, invoice.getTotalAmount(), 1e-9);
		assertEquals(0, invoice.getInvoiceStatus());
		// The due date is 15 days after the billing run, allowing a minute of drift.
		assertTrue(Math.abs(invoice.getDueDate() - (System.currentTimeMillis() + 15 * DAY)) < 60_000);
		stored = accountRepository.findById(account.get("id").asLong()).get();
		// The window moves one month forward, from the first of this month to the first of next
		// month.
		assertEquals(renewNow, stored.getNextInvoiceFromDate());
		assertEquals(millis(LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1)), stored.getNextInvoiceToDate());
		// Every license has its consumed credits reset to 0. Log Monitoring, whose cancellation
		// was in progress (2), ends cancelled (0); the others stay active (1), and every
		// association stays active.
		for (AccountLicenseAssociation ala : associations(account)) {
			for (LicenseDetails license : ala.getLicenseDetails()) {
				assertEquals(0.0, license.getConsumedCredits(), license.getServiceName());
				assertEquals(license.getServiceName().equals("Log Monitoring") ? 0 : 1, license.getLicenseStatus());
			}
			assertEquals(1, ala.getAccountStatus());
		}
		// The free-trial account cannot be billed and gets no invoice.
		assertTrue(invoices(trial).isEmpty());
	}

	@Test
	void associationsWithNoActiveLicenseAreCancelledByBilling() throws Exception {
		JsonNode account = createAccount(unique("lapsed"), 1);
		register(account, 1, 0, 0, INFRA, 201);
		// Status 2 on every license leaves no active one.
		changeLicenses(account, 0, ala -> ala.getLicenseDetails().forEach(l -> l.setLicenseStatus((short) 2)));
		appConfig.BillingScheduler();
		// Billing cancels both the association and its license.
		assertEquals(0, associations(account).get(0).getAccountStatus());
		assertEquals(0, associations(account).get(0).getLicenseDetails().get(0).getLicenseStatus());
	}

	@Test
	void paymentOfDueInvoicesIsStoredAndTheWebhookUpdatesTheirStatus() throws Exception {
		JsonNode account = createAccount(unique("payer"), 1);
		register(account, 1, 0, 0, INFRA, 201);
		// Three on-demand invoices, each for 1 consumed unit.
		for (int i = 0; i < 3; i++) {
			changeLicenses(account, 0, ala -> ala.getLicenseDetails().forEach(l -> l.setConsumedUnits(1)));
			post("/cr/account/generateInvoiceOnUserDemand", accountBody(account), 200);
		}
		List<Invoice> invoices = invoices(account);
		// All three are made due a day ago, then the third is pushed two days ahead.
		invoices.forEach(i -> i.setDueDate(System.currentTimeMillis() - DAY));
		Invoice notDue = invoices.get(2);
		notDue.setDueDate(System.currentTimeMillis() + 2 * DAY);
		invoiceRepository.saveAll(invoices);

		// With payments failing, the due first invoice is marked 2 and the not-yet-due one stays
		// 0.
		appConfig.PaymentScheduler();
		assertEquals(2, invoiceRepository.findInvoiceById(invoices.get(0).getInvoiceId()).getInvoiceStatus());
		assertEquals(0, invoiceRepository.findInvoiceById(notDue.getInvoiceId()).getInvoiceStatus());

		Invoice second = invoiceRepository.findInvoiceById(invoices.get(1).getInvoiceId());
		// The second invoice is put back to 0 before the next run, in which payments succeed and
		// it is stored as 1.
		second.setInvoiceStatus((short) 0);
		invoiceRepository.save(second);
		PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(true);
		try {
			appConfig.PaymentScheduler();
		} finally {
			PaymentProvideBuilder.getPaymentProviderInstance().setPaymentsSucceed(false);
		}
		assertEquals(1, invoiceRepository.findInvoiceById(second.getInvoiceId()).getInvoiceStatus());

		// Event template: the type suffix, the invoice id, the invoice status, and the invoice id
		// again at the end of the hosted invoice URL.
		String event = "{\"id\":\"evt_1\",\"object\":\"event\",\"type\":\"invoice.%s\",\"data\":{\"object\":{\"id\":\"%s\","
				+ "\"object\":\"invoice\",\"status\":\"%s\",\"hosted_invoice_url\":\"https://invoices.test/%s\"}}}";
		String paidId = invoices.get(0).getInvoiceId();
		// invoice.paid sets status 1 and stores the hosted URL as the invoice link.
		post("/cr/webhook/stripe", String.format(event, "paid", paidId, "paid", paidId), 200);
		Invoice paid = invoiceRepository.findInvoiceById(paidId);
		assertEquals(1, paid.getInvoiceStatus());
		assertEquals("https://invoices.test/" + paidId, paid.getInvoiceLink());
		// A payment_failed event that reports status open for an invoice already paid leaves it at
		// 1.
		post("/cr/webhook/stripe", String.format(event, "payment_failed", paidId, "open", paidId), 200);
		assertEquals(1, invoiceRepository.findInvoiceById(paidId).getInvoiceStatus());
		// payment_failed with status failed on an open invoice sets it to 2.
		post("/cr/webhook/stripe", String.format(event, "payment_failed", notDue.getInvoiceId(), "failed", ""), 200);
		assertEquals(2, invoiceRepository.findInvoiceById(notDue.getInvoiceId()).getInvoiceStatus());
	}

	@Test
	void dailyCleanupRemovesDeletedAccountsOlderThanAYearWithTheirGatewayCustomer() throws Exception {
		JsonNode old = createAccount(unique("old"), 1);
		JsonNode recent = createAccount(unique("recent"), 1);
		post("/cr/account/delete", accountBody(old), 200);
		post("/cr/account/delete", accountBody(recent), 200);
		// Backdates only the old account's deletion record, by two years.
		for (DeletedAccount deleted : deletedAccountRepository.findAll()) {
			if (deleted.getSaasAccountName().equals(old.get("saasAccountName").asText())) {
				deleted.setDate(LocalDateTime.now().minusYears(2));
				deletedAccountRepository.save(deleted);
			}
		}

		// The daily cleanup job, called directly.
		appConfig.deleteCustomerFromStripe();

		List<String> left = deletedAccountRepository.findAll().stream().map(DeletedAccount::getSaasAccountName).collect(Collectors.toList());
		assertFalse(left.contains(old.get("saasAccountName").asText()));
		assertTrue(left.contains(recent.get("saasAccountName").asText()));
		// The old customer is already gone at the gateway, so deleting it again returns false; the
		// recent one still exists, and this call deletes it.
		assertFalse(paymentGatewayService.deleteCustomer(old.get("ppCustomerId").asText()));
		assertTrue(paymentGatewayService.deleteCustomer(recent.get("ppCustomerId").asText()));
	}

	@Test
	void aTokenIsDecryptedWithThePrivateKeyInTheWorkingDirectory() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// A relative path, so the key is written under the working directory, where decrptyToken
		// is expected to find it.
		Path key = Paths.get("keys", "privateKey");
		Files.createDirectories(key.getParent());
		// getEncoded on an RSA private key gives its PKCS#8 encoding.
		Files.write(key, keyPair.getPrivate().getEncoded());
		try {
			// Plain RSA with the provider's default padding, encrypting with the public half.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
			String token = Base64.getEncoder().encodeToString(cipher.doFinal("acme$web".getBytes(StandardCharsets.UTF_8)));
			assertEquals("acme$web", feedBusinessLogic.decrptyToken(token));
			// An arbitrary Base64 string that does not decrypt gives null rather than an
			// exception.
			assertNull(feedBusinessLogic.decrptyToken("bm90IGEgdG9rZW4="));
		} finally {
			// The key file is removed even when an assertion fails; the keys directory is left in
			// place.
			Files.delete(key);
		}
	}
}
