/*
 * Base class for the job tests. It starts the whole Spring Boot application with a schema that
 * Hibernate creates and drops, and sets all three scheduler cron properties to "-", which Spring
 * treats as disabled. Subclasses send requests through call(), post() or get(). These assert the
 * HTTP status and turn the body into a JsonNode that tests navigate with JSON pointers.
 * createAccount, register, accountBody and service build request bodies by string concatenation.
 * The account node returned by createAccount is what register, accountBody and associations read
 * from.
 */
package com.dorrerio.licensing;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.repository.AccountLicenseAssociationRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The program as it starts, on the tests' own PostgreSQL database (made anew for each run), with
 * the hourly trigger off so that only a test's own call aggregates. Requests go through MockMvc.
 */
@SpringBootTest(properties = { "spring.datasource.url=jdbc:postgresql://localhost:5432/licensing_test",
		"spring.jpa.hibernate.ddl-auto=create-drop", "hourly-scheduler-cron=-",
		"daily-scheduler-cron=-", "payment-scheduler-cron=-" })
@AutoConfigureMockMvc
public abstract class JobsTestSupport {

	// Static, so it is shared by every test class in the JVM and names stay distinct across
	// classes as well as within one.
	private static final AtomicInteger counter = new AtomicInteger();

	@Autowired
	protected MockMvc mvc;

	@Autowired
	protected ObjectMapper mapper;

	@Autowired
	protected AccountLicenseAssociationRepository accountLicenseAssociationRepository;

	/** A name no other test uses. */
	protected static String unique(String prefix) {
		// For example, unique("SPRING") gives "SPRING1" and the next call gives "SPRING2".
		return prefix + counter.incrementAndGet();
	}

	protected JsonNode call(MockHttpServletRequestBuilder request, String body, int expectedStatus) throws Exception {
		// Only requests with a body get the JSON content type; GETs pass null and send none.
		if (body != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(body);
		}
		// andExpect fails the test with an assertion error before the body is read if the status
		// differs.
		String response = mvc.perform(request).andExpect(status().is(expectedStatus)).andReturn().getResponse()
				.getContentAsString();
		// Only a body that starts with "{" is parsed. Anything else, such as plain text or a
		// top-level JSON array, is wrapped as a JSON text node, so callers always get a JsonNode.
		return response.startsWith("{") ? mapper.readTree(response) : mapper.valueToTree(response);
	}

	protected JsonNode post(String url, String body, int expectedStatus) throws Exception {
		return call(MockMvcRequestBuilders.post(url), body, expectedStatus);
	}

	protected JsonNode get(String url, int expectedStatus) throws Exception {
		return call(MockMvcRequestBuilders.get(url), null, expectedStatus);
	}

	/** Creates an account in the US (state CA) by /createAccount and returns it. */
	protected JsonNode createAccount(String name, int subscriptionType) throws Exception {
		// The email is derived from the name and the project is always "proj". The call expects
		// 201 and returns the first element of data, whose id and saasAccountName later helpers
		// read.
		return post("/cr/account/createAccount", "{\"saasAccountName\":\"" + name + "\",\"saasProjectName\":\"proj\","
				+ "\"saasEmail\":\"" + name + "@example.com\",\"subscriptionType\":" + subscriptionType
				+ ",\"country\":\"US\",\"state\":\"CA\"}", 201).at("/data/0");
	}

	/** Registers licenses by /registration for the account made by createAccount (by its gateway id if it has one). */
	protected JsonNode register(JsonNode account, int subscriptionType, int planType, int paymentMode,
			String servicesDetails, int expectedStatus) throws Exception {
		// An account node carrying ppCustomerId is identified by that id; otherwise its numeric id
		// is used. servicesDetails goes inside the brackets, so several service() strings can be
		// joined with commas. expectedStatus lets tests assert refusals too.
		return post("/cr/account/registration", "{\"accountName\":\"" + account.get("saasAccountName").asText()
				+ "\",\"projectName\":\"proj\",\"subscriptionType\":" + subscriptionType + ",\"customerDetails\":"
				+ (account.has("ppCustomerId") ? "{\"ppCustomerId\":\"" + account.get("ppCustomerId").asText() + "\"}"
						: "{\"accountId\":" + account.get("id").asLong() + "}") + ",\"paymentDetails\":{\"planType\":" + planType + ",\"paymentMode\":"
				+ paymentMode + "},\"servicesDetails\":[" + servicesDetails + "]}", expectedStatus);
	}

	/** The account's name, project and email, as the account requests take them. */
	protected static String accountBody(JsonNode account) {
		return "{\"saasAccountName\":\"" + account.get("saasAccountName").asText() + "\",\"saasProjectName\":\"proj\","
				+ "\"saasEmail\":\"" + account.get("saasEmail").asText() + "\"}";
	}

	protected List<AccountLicenseAssociation> associations(JsonNode account) {
		// Loads every association and filters in memory by exact account name.
		return accountLicenseAssociationRepository.findAll().stream()
				.filter(ala -> ala.getAccountName().equals(account.get("saasAccountName").asText()))
				.collect(Collectors.toList());
	}

	// Builds one servicesDetails entry; the body is concatenated, so values must not contain
	// quotes.
	protected static String service(String serviceName, String parameter, int units, long policyId) {
		return "{\"serviceName\":\"" + serviceName + "\",\"parameter\":\"" + parameter + "\",\"units\":" + units
				+ ",\"policyId\":" + policyId + "}";
	}

	protected static final String LOAD_TEST = service("Load Test", "Virtual user hour", 1, 101);
	protected static final String INFRA = service("Infrastructure Monitoring", "Host per hour", 1, 201);
}
