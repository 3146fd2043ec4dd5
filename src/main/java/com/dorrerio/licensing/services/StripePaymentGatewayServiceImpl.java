package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.PaymentMode;
import com.dorrerio.licensing.entity.Policy;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.enums.InvoiceStatusEnum;
import com.dorrerio.licensing.enums.PaymentModeEnum;
import com.dorrerio.licensing.payloads.AccountDetails;
import com.dorrerio.licensing.payloads.CardDetails;
import com.dorrerio.licensing.payloads.CheckoutSessionDetails;
import com.dorrerio.licensing.payloads.CustomerDetails;
import com.dorrerio.licensing.payloads.PaymentDetails;
import com.dorrerio.licensing.payloads.ServicesDetails;
import com.dorrerio.licensing.util.CommonUtility;
import com.dorrerio.licensing.util.Constant;
import com.dorrerio.paymentgateway.builder.PaymentProvideBuilder;
import com.dorrerio.paymentgateway.model.exception.CardException;
import com.dorrerio.paymentgateway.model.exception.CustomerException;
import com.dorrerio.paymentgateway.model.exception.PricingException;
import com.dorrerio.paymentgateway.model.exception.ProductException;
import com.dorrerio.paymentgateway.model.exception.TaxRegistrationException;
import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.request.stripe.CardInfo;
import com.dorrerio.paymentgateway.model.request.stripe.CheckoutSessionInfo;
import com.dorrerio.paymentgateway.model.request.stripe.CustomerInfo;
import com.dorrerio.paymentgateway.model.request.stripe.InvoiceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PriceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.ProductInfo;
import com.dorrerio.paymentgateway.model.request.stripe.StripeRequest;
import com.dorrerio.paymentgateway.model.request.stripe.TaxInfo;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;
import com.stripe.model.Address;
import com.stripe.model.Customer;
import com.stripe.model.Product;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Valid;
import javax.validation.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * This is the Stripe-backed payment gateway. Each method builds a StripeRequest, sends it through
 * the shared provider builder and maps the provider status and data back to the licensing
 * entities.
 */
@Service
@Validated
public class StripePaymentGatewayServiceImpl implements PaymentGatewayService {

	private static final Logger logger = LogManager.getLogger(StripePaymentGatewayServiceImpl.class);

	@Autowired
	private Validator validator;

	/**
	 * Account Details global variable.
	 */
	private AccountDetails accountDetails;

	/**
	 * Manually trigger validation of the methods.
	 * 
	 * @param <T>    entity class
	 * 
	 * @param object entity class
	 */
	private <T> void validate(T object) {
		// This runs the injected Bean Validation validator on demand. If there is any violation,
		// all of them are thrown together in one ConstraintViolationException; with no violations
		// the method just returns.
		Set<ConstraintViolation<T>> violations = validator.validate(object);

		if (!violations.isEmpty()) {
			throw new ConstraintViolationException(violations);
		}
	}

	/**
	 * Creates a customer in the payment provider.
	 *
	 * <p>
	 * This method initializes a new customer in the payment provider.
	 * </p>
	 *
	 * @param account the customer/account details.
	 * @return the account with the payment provider customer ID set.
	 */
	@Override
	public Account createCustomer(Account account) {
		logger.trace("Creating the customer: {}.", account);

		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		CustomerInfo customerInfo = new CustomerInfo();

		// The provider name joins the account name and the project name with an underscore, so "A"
		// and "B" become "A_B".
		Customer customer = new Customer();

		// Initialize customer fields
		customer.setName(account.getSaasAccountName() + "_" + account.getSaasProjectName());
		customer.setEmail(account.getSaasBillingEmail());

		// Set the address
		customer.setAddress(new Address());
		customer.getAddress().setLine1(account.getAddressLine1());
		customer.getAddress().setLine2(account.getAddressLine2());
		customer.getAddress().setCity(account.getCity());
		customer.getAddress().setState(account.getState());
		customer.getAddress().setCountry(account.getCountry());
		customer.getAddress().setPostalCode(account.getPostalCode());

		// Set the customer information to the payment request
		customerInfo.setCustomer(customer);

		logger.debug("Customer is successfully created.");

		stripeRequest.setCustomerInfo(customerInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.createCustomer(stripeRequest);

		// The account gets its provider customer ID only on a 200 response that carries an ID.
		// Every other outcome throws CustomerException and leaves the account unchanged.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			if (providerRequest != null && providerRequest.getCustomerInfo() != null
					&& providerRequest.getCustomerInfo().getCustomer() != null
					&& providerRequest.getCustomerInfo().getCustomer().getId() != null) {
				account.setPpCustomerId(providerRequest.getCustomerInfo().getCustomer().getId());
			} else {
				logger.error("Unable to create customer.");
				throw new CustomerException("Unable to create customer.");
			}
		} else {
			logger.error("Failed in customer creation with status code.");
			throw new CustomerException("Failed in customer creation with status code: "
					+ providerResponse.getStatus().getStatusCode() + " due to: "
					+ providerResponse.getStatus().getMessage());
		}
		return account;
	}

	/**
	 * Updates a customer's details in the Stripe system.
	 *
	 * <p>
	 * This method updates the customer's account information, including setting
	 * their name, email, and address, based on the provided {@link Account} details
	 * and then updating their information in Stripe.
	 * </p>
	 *
	 * @param account the customer/account details containing updated information.
	 * @return updates the customer details from account.
	 *
	 */
	@Override
	public Account updateCustomer(Account account) {
		logger.trace("Updation of the customer with account information: {}.", account);
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		CustomerInfo customerInfo = new CustomerInfo();

		Customer customer = new Customer();

		// The existing provider customer ID tells the provider which customer to update. All the
		// name, email and address fields are sent again, each taken from the account as it stands.
		customer.setId(account.getPpCustomerId());

		// Initialize customer fields
		customer.setName(account.getSaasAccountName() + "_" + account.getSaasProjectName());
		customer.setEmail(account.getSaasBillingEmail());

		// Set the address
		customer.setAddress(new Address());
		customer.getAddress().setLine1(account.getAddressLine1());
		customer.getAddress().setLine2(account.getAddressLine2());
		customer.getAddress().setCity(account.getCity());
		customer.getAddress().setState(account.getState());
		customer.getAddress().setCountry(account.getCountry());
		customer.getAddress().setPostalCode(account.getPostalCode());

		// Set the customer information to the payment request
		customerInfo.setCustomer(customer);

		logger.debug("Updated the customer information successfully.");

		stripeRequest.setCustomerInfo(customerInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.updateCustomer(stripeRequest);

		// On success the account's provider customer ID is overwritten with the ID the provider
		// returns.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			if (providerRequest != null && providerRequest.getCustomerInfo() != null
					&& providerRequest.getCustomerInfo().getCustomer() != null
					&& providerRequest.getCustomerInfo().getCustomer().getId() != null) {
				account.setPpCustomerId(providerRequest.getCustomerInfo().getCustomer().getId());
			} else {
				logger.error("Unable to create customer.");
				throw new CustomerException("Unable to create customer.");
			}
		} else {
			logger.error("Failed in customer updation with status code.");
			throw new CustomerException("Failed in customer updation with status code: "
					+ providerResponse.getStatus().getStatusCode() + " due to: "
					+ providerResponse.getStatus().getMessage());
		}
		return account;
	}

	/**
	 * Retrieves the product details from the payment provider.
	 *
	 * <p>
	 * This method constructs a payment request with the subscription template ID,
	 * sends it to the payment provider, and processes the response to retrieve the
	 * product details.
	 * </p>
	 *
	 * @param subscriptionTemplate the subscription template containing the product
	 *                             ID.
	 * @return the subscription template with the provider product ID set, or null
	 *         if the product does not exist or could not be fetched.
	 */

	@Override
	public SubscriptionTemplate getProduct(SubscriptionTemplate subscriptionTemplate) {
		logger.info("Getting the product with template id {}", subscriptionTemplate.getTemplateId());
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		ProductInfo productInfo = new ProductInfo();

		Product product = new Product();
		// The template ID, as a string, is used as the provider product ID. Products are therefore
		// looked up by template ID and need no stored provider ID.
		product.setId(String.valueOf(subscriptionTemplate.getTemplateId()));

		productInfo.setProduct(product);

		stripeRequest.setProductInfo(productInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.getProduct(stripeRequest);

		// Unlike createProduct, this method never throws on a provider failure. A missing product
		// and a non-200 status both return null, so callers must check for null before using the
		// result.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			if (providerRequest != null && providerRequest.getProductInfo() != null
					&& providerRequest.getProductInfo().getProduct() != null
					&& providerRequest.getProductInfo().getProduct().getId() != null) {
				logger.info("Successfully getting the product with product id {} from provider request.",
						providerRequest.getProductInfo().getProduct().getId());
				subscriptionTemplate.setPpTemplateId(providerRequest.getProductInfo().getProduct().getId());
			} else {
				logger.warn("Product does not exist at stripe payment gateway.");
				subscriptionTemplate = null;
			}
		} else {
			logger.error("Unable to get Product from stripe payment gateway.");
			subscriptionTemplate = null;
		}
		return subscriptionTemplate;
	}

	/**
	 * Creates a new product in the payment provider.
	 *
	 *
	 * @param subscriptionTemplate the subscription template containing product
	 *                             details.
	 * @return the updated {@link SubscriptionTemplate} with the generated product
	 *         ID.
	 * @throws ProductException if there is an error during product creation.
	 */
	@Override
	public SubscriptionTemplate createProduct(SubscriptionTemplate subscriptionTemplate) {
		logger.info("Creating the products {}.", subscriptionTemplate);
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		ProductInfo productInfo = new ProductInfo();

		Product product = new Product();
		// The provider product ID is set to the template ID, so getProduct can later find the
		// product from the template alone.
		product.setId(String.valueOf(subscriptionTemplate.getTemplateId()));
		product.setName(subscriptionTemplate.getServiceName());
		product.setDescription(subscriptionTemplate.getDescription());

		productInfo.setProduct(product);

		stripeRequest.setProductInfo(productInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.createProduct(stripeRequest);

		// Success needs both a 200 status and a returned product ID. Either failure throws
		// ProductException, so the template is never returned without a provider ID.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			if (providerRequest != null && providerRequest.getProductInfo() != null
					&& providerRequest.getProductInfo().getProduct() != null
					&& providerRequest.getProductInfo().getProduct().getId() != null) {
				subscriptionTemplate.setPpTemplateId(providerRequest.getProductInfo().getProduct().getId());
			} else {
				logger.error("Exception in product creation at payment gateway.");
				throw new ProductException("Exception in product creation at payment gateway.");
			}
		} else {
			logger.error("Unable to create product.");
			throw new ProductException("Unable to create product: " + subscriptionTemplate.getTemplateId()
					+ " at payment gateway due to: " + providerResponse.getStatus().getMessage());
		}
		return subscriptionTemplate;
	}

	/**
	 * Fetch the pricing of the product.
	 *
	 * <p>
	 * This method is fetch the pricing of the product.
	 * </p>
	 *
	 * @param subscriptionTemplate{@link SubscriptionTemplate}
	 * @param priceDetails          {@link PriceDetails}
	 * @param isAddOn whether the price is for an add-on.
	 * @return the provider price ID, or null if no price was found.
	 */
	@Override
	public String getPricing(SubscriptionTemplate subscriptionTemplate, PaymentMode paymentMode,
			PriceDetails priceDetails, boolean isAddOn) {
		logger.trace("Get the pricing of the product.");
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		PriceInfo priceInfo = new PriceInfo();

		// For a non-add-on annual price the unit price is multiplied by 12, so 10.0 monthly
		// becomes 120.0 per year. Add-on prices are taken as they are in every mode. Unlike
		// createPricing, the amount is not rescaled here before it goes into the key.
		BigDecimal unitPrice = BigDecimal
				.valueOf(isAddOn ? priceDetails.getAddonPrice()
						: (paymentMode.getValue() == PaymentModeEnum.ANNUALLY.getVal()
								? priceDetails.getUnitPrice() * 12
								: priceDetails.getUnitPrice()));

		// The key is built from the provider product ID, the payment mode, the add-on flag, the
		// price ID and the computed amount. The provider searches by this key; no price ID is
		// passed in.
		String lookUpKey = generateLookUpKey(subscriptionTemplate.getPpTemplateId(), paymentMode.getValue(), isAddOn,
				priceDetails.getPriceId(), unitPrice);

		priceInfo.setLookUpKey(lookUpKey);

		stripeRequest.setPriceInfo(priceInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.getPrice(stripeRequest);

		// A 200 response with no price ID returns null, meaning no such price exists yet. Any
		// other status throws ProductException, so callers must handle both outcomes.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			if (providerRequest != null && providerRequest.getPriceInfo() != null
					&& providerRequest.getPriceInfo().getPriceId() != null) {
				return providerRequest.getPriceInfo().getPriceId();
			} else {
				logger.error("Exception in fetching price from payment gateway.");
				return null;
			}
		} else {
			logger.error("Unable to fetch pricing from payment gateway.");
			throw new ProductException("Unable to fetch pricing from payment gateway for paymentMode: "
					+ paymentMode.getLabel() + ", subscriptionType: " + priceDetails.getSubscriptionType() + " due to: "
					+ providerResponse.getStatus().getMessage() + ".");
		}
	}

	/**
	 * Creates a new price for the product.
	 *
	 * <p>
	 * This method creates a new price for the product.
	 * </p>
	 *
	 * @param subscriptionTemplate{@link SubscriptionTemplate}
	 * @param policy{@link  Policy}
	 * @param priceDetails          {@link PriceDetails}
	 * @param isAddOn whether the price is for an add-on.
	 * @return the provider price ID of the created price.
	 */

	@Override
	public String createPricing(SubscriptionTemplate subscriptionTemplate, Policy policy, PaymentMode paymentMode,
			PriceDetails priceDetails, boolean isAddOn) {
		logger.trace("Creating the pricing of the product.");
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		PriceInfo priceInfo = new PriceInfo();

		// The price is rounded up toward positive infinity to five decimal places, so 0.123456
		// becomes 0.12346. This scaled value goes both into the lookup key and into the unit price
		// sent to the provider, so the two always agree. For a non-add-on annual price the monthly
		// unit price is multiplied by 12 first: 10.0 becomes 120.00000. Add-on prices are never
		// multiplied, whatever the payment mode.
		BigDecimal unitPrice = BigDecimal
				.valueOf(isAddOn ? priceDetails.getAddonPrice()
						: (paymentMode.getValue() == PaymentModeEnum.ANNUALLY.getVal()
								? priceDetails.getUnitPrice() * 12
								: priceDetails.getUnitPrice()))
				.setScale(5, BigDecimal.ROUND_CEILING);

		String lookUpKey = generateLookUpKey(subscriptionTemplate.getPpTemplateId(), paymentMode.getValue(), isAddOn,
				priceDetails.getPriceId(), unitPrice);

		priceInfo.setLookUpKey(lookUpKey);

		// The lookup key doubles as the price description, so the provider shows the same string
		// that getPricing searches for.
		priceInfo.setDescription(lookUpKey);

		priceInfo.setProductId(subscriptionTemplate.getPpTemplateId());

		priceInfo.setCurrency(priceDetails.getCurrency());

		priceInfo.setUnitPrice(unitPrice);

		logger.debug("Created the price successfully.");
		stripeRequest.setPriceInfo(priceInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.createPricing(stripeRequest);

		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			// A 200 response without a price ID throws PricingException, and any other status
			// throws ProductException. Unlike getPricing, this method never returns null.
			if (providerRequest != null && providerRequest.getPriceInfo() != null
					&& providerRequest.getPriceInfo().getPriceId() != null) {
				return providerRequest.getPriceInfo().getPriceId();
			} else {
				logger.error("Exception in price creation at payment gateway for policy.");
				throw new PricingException("Exception in price creation at payment gateway for policy: "
						+ policy.getPolicyName() + ", paymentMode: " + paymentMode.getLabel() + ", subscriptionType: "
						+ priceDetails.getSubscriptionType() + ".");
			}
		} else {
			logger.error("Unable to create pricing at payment gateway for policy.");
			throw new ProductException("Unable to create pricing at payment gateway for policy: "
					+ policy.getPolicyName() + ", paymentMode: " + paymentMode.getLabel() + ", subscriptionType: "
					+ priceDetails.getSubscriptionType() + " due to: " + providerResponse.getStatus().getMessage()
					+ ".");
		}
	}

	/**
	 * Generates a unique lookup key for a pricing option.
	 * 
	 * @param productId   the ID of the product
	 * @param paymentMode the payment mode (e.g., monthly, annually)
	 * @param isAddOn     indicates if the pricing option is an add-on
	 * @param priceId     the unique identifier for the price
	 * @param unitPrice   the unit price of the pricing option
	 * @return the generated lookup key as a String
	 */
	private String generateLookUpKey(String productId, short paymentMode, boolean isAddOn, long priceId,
			BigDecimal unitPrice) {
		// Define the lookup key based on the existing conditions
		String lookUpKey = "Price_" + productId;

		// Only monthly and annual modes add a segment. Any other mode value goes straight from the
		// product ID to the add-on flag or the price ID.
		if (paymentMode == PaymentModeEnum.MONTHLY.getVal()) {
			lookUpKey += "_Monthly";
		} else if (paymentMode == PaymentModeEnum.ANNUALLY.getVal()) {
			lookUpKey += "_Annually";
		}

		if (isAddOn) {
			lookUpKey += "_AddOn";
		}

		// Price ID and amount always end the key. Changing either one therefore gives a new key,
		// and so a new provider price, instead of reusing the old one. With product "P", annual
		// mode, no add-on, price ID 7 and 120.00000, the key is "Price_P_Annually_7_120.00000". An
		// add-on monthly price of 5.00000 gives "Price_P_Monthly_AddOn_7_5.00000".
		lookUpKey += "_" + priceId + "_" + unitPrice;

		return lookUpKey;
	}

	/**
	 * Retrieves the card details associated with a given customer ID.
	 *
	 * <p>
	 * This method constructs a payment request with the customer ID and sends it to
	 * the payment provider to retrieve the card information. The method then
	 * processes the response and populates a list of {@link CardDetails} objects
	 * based on the returned card information.
	 * </p>
	 *
	 * @param customerId the ID of the customer whose card details are to be
	 *                   retrieved.
	 * @return a list of {@link CardDetails} associated with the customer.
	 */
	@Override
	public List<CardDetails> getCards(String customerId) {
		logger.trace("Getting the cards with customer id: {}.", customerId);
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		CardInfo cardInfo = new CardInfo();

		// Initialize Card fields
		cardInfo.setCustomerId(customerId);

		logger.debug("Get the cards with customer id: {}.", customerId);
		stripeRequest.setCardInfo(cardInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.getCards(stripeRequest);
		List<CardDetails> cardDetailsList = new ArrayList<>();

		// Any status other than 200 gives an empty list instead of an exception, so an empty
		// result can mean either no cards or a failed call. On 200 the response must carry payment
		// method info with a card list.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			stripeRequest = (StripeRequest) providerResponse.getData();

			for (CardInfo card : stripeRequest.getPaymentMethodInfo().getCardInfo()) {
				CardDetails cardDetails = new CardDetails();
				// The customer ID is taken from the provider's response, not from the method
				// argument.
				cardDetails.setPpCustomerId(stripeRequest.getPaymentMethodInfo().getCustomerId());
				cardDetails.setPpPaymentMethodId(card.getPaymentMethodId());
				cardDetails.setBrand(card.getBrand());
				cardDetails.setCardNumber(card.getCardNumber());
				cardDetails.setDefaultPayMethod(card.isDefaultPayMethod());
				cardDetails.setMakeItDefault(card.isMakeItDefault());
				cardDetails.setCardHolderName(card.getCardHolderName());
				cardDetails.setExpMonth(card.getExpMonth());
				cardDetails.setExpYear(card.getExpYear());
				cardDetailsList.add(cardDetails);
			}
		}
		logger.debug("Card detail list is successfully seen: {}.", cardDetailsList);
		return cardDetailsList;
	}

	/**
	 * Deletes a card from the payment gateway system based on the provided payment
	 * method ID.
	 *
	 * @param paymentMethodId the payment method ID of the card to delete
	 * @return true if the card was successfully deleted (status code 200), false
	 *         otherwise
	 */
	@Override
	public boolean deleteCard(String paymentMethodId) {
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		CardInfo cardInfo = new CardInfo();

		// Initialize Card fields
		cardInfo.setPaymentMethodId(paymentMethodId);

		logger.debug("Get the cards with PaymentMethod Id: {}.", paymentMethodId);
		stripeRequest.setCardInfo(cardInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.deleteCard(stripeRequest);

		// A false return, not an exception, reports failure. Only status 200 counts as deleted.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			logger.info("Successfully deleted card with PaymentMethodId: {}", paymentMethodId);
			return true;
		} else {
			logger.error("Failed to delete card with PaymentMethodId: {}. Provider response status: {}", paymentMethodId,
					providerResponse.getStatus().getStatusCode());
			return false;
		}
	}

	/**
	 * Deletes all cards associated with a specific customer from the payment
	 * gateway.
	 *
	 * @param ppCustomerId the customer ID at the payment provider
	 * @return true if all cards were successfully deleted (status code 200), false
	 *         otherwise
	 */
	@Override
	public boolean deleteCustomerAllCards(String ppCustomerId) {
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		CustomerInfo customerInfo = new CustomerInfo();

		Customer customer = new Customer();

		// Set customer ID in request
		customer.setId(ppCustomerId);

		logger.debug("Get the cards with customer Id: {}.", ppCustomerId);

		customerInfo.setCustomer(customer);

		stripeRequest.setCustomerInfo(customerInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.deleteCustomerAllCards(stripeRequest);

		// A false return, not an exception, reports failure. Only status 200 counts as all cards
		// deleted.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			logger.info("Successfully deleted all cards for customer with ID: {}", ppCustomerId);
			return true;
		} else {
			logger.error("Failed to delete cards for customer with ID: {}. Provider response status: {}", ppCustomerId,
					providerResponse.getStatus().getStatusCode());
			return false;
		}
	}

	/**
	 * Creates an invoice for a customer with the specified details.
	 * 
	 * @param accountDetails  the details of the account
	 * @param dueDateDuration the duration until the invoice is due
	 * @param proRataRatio    the pro-rata ratio for prorated charges
	 * @param proRataCouponCode the coupon code for prorated charges
	 * @param discount        the discount percentage
	 * @param fromDate        the start date for the service period
	 * @param toDate          the end date for the service period
	 * @param automaticTax    whether to apply automatic tax calculation
	 * @param taxId           the tax identifier for the customer
	 * @return the created invoice
	 */
	@Override
	public Invoice createInvoice(AccountDetails accountDetails, int dueDateDuration, double proRataRatio,
			String proRataCouponCode, int discount, String fromDate, String toDate, boolean automaticTax,
			String taxId) {
		logger.trace("Creating the invoice.");
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = getInvoiceCreationRequestPayload(accountDetails.getCustomerDetails(),
				accountDetails.getServicesDetails(), accountDetails.getPaymentDetails(), dueDateDuration, proRataRatio,
				proRataCouponCode, discount, fromDate, toDate, automaticTax, taxId);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.createInvoice(stripeRequest);

		// A 200 response without an invoice ID throws PricingException, and any other status
		// throws ProductException. A returned invoice always has CREATED status.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			if (providerRequest != null && providerRequest.getInvoiceInfo() != null
					&& providerRequest.getInvoiceInfo().getInvoiceId() != null) {
				Invoice invoice = new Invoice();
				invoice.setInvoiceId(providerRequest.getInvoiceInfo().getInvoiceId());
				invoice.setInvoiceNumber(providerRequest.getInvoiceInfo().getInvoiceNumber());
				invoice.setInvoiceStatus(InvoiceStatusEnum.CREATED.getVal());
				invoice.setTotalAmount(providerRequest.getInvoiceInfo().getTotalAmount().doubleValue());
				return invoice;
			} else {
				logger.error("Exception in invoice creation at payment gateway for customer.");
				throw new PricingException("Exception in invoice creation at payment gateway for customer: "
						+ accountDetails.getCustomerDetails().getPpCustomerId() + ", subscriptionType: "
						+ accountDetails.getSubscriptionType() + ".");
			}
		} else {
			logger.error("Unable to create invoice at payment gateway for customer.");
			throw new ProductException("Unable to create invoice at payment gateway for customer: "
					+ accountDetails.getCustomerDetails().getPpCustomerId() + ", subscriptionType: "
					+ accountDetails.getSubscriptionType() + " due to: "
					+ providerResponse.getStatus().getMessage() + ".");
		}
	}

	/**
	 * Creates the request payload for invoice creation.
	 * 
	 * @param customerDetails    the details of the customer
	 * @param servicesDetailsList the list of services for which the invoice is being created
	 * @param paymentDetails     the details of the payment
	 * @param dueDateDuration    the duration until the invoice is due
	 * @param proRataRatio       the pro-rata ratio for prorated charges
	 * @param proRataCouponCode  the coupon code for prorated charges
	 * @param discount           the discount percentage
	 * @param fromDate           the start date for the service period
	 * @param toDate             the end date for the service period
	 * @param automaticTax       whether to apply automatic tax calculation
	 * @param taxId              the tax identifier for the customer
	 * @return the request payload for invoice creation
	 */
	private StripeRequest getInvoiceCreationRequestPayload(@Valid CustomerDetails customerDetails,
			@Valid List<ServicesDetails> servicesDetailsList, @Valid PaymentDetails paymentDetails, int dueDateDuration,
			double proRataRatio, String proRataCouponCode, int discount, String fromDate, String toDate,
			boolean automaticTax, String taxId) {

		logger.trace("Getting the invoice creation of request payload.");
		// Spring's method validation works only through the proxy on public calls. The @Valid
		// marks on this private method do nothing by themselves, so validation runs here
		// explicitly. It throws before any request object is built.
		validate(customerDetails);
		validate(servicesDetailsList);
		validate(paymentDetails);

		StripeRequest stripeRequest = new StripeRequest();

		InvoiceInfo invoiceInfo = new InvoiceInfo();

		invoiceInfo.setCustomerId(customerDetails.getPpCustomerId());

		logger.debug("Customer is successfully attached in invoice.");

		List<PriceInfo> priceInfoList = new ArrayList<>();
		// Each service becomes one invoice line with its own price, quantity, currency, period
		// suffix and optional pro-rata coupon.
		for (ServicesDetails servicesDetails : servicesDetailsList) {
			PriceInfo priceInfo = new PriceInfo();

			priceInfo.setProductId(servicesDetails.getPpTemplateId());
			priceInfo.setDescription(servicesDetails.getDescription());

			priceInfo.setQuantity(servicesDetails.getUnits());

			priceInfo.setCurrency(servicesDetails.getCurrency());
			priceInfo.setPriceId(servicesDetails.getPpPriceId());

			LocalDate purchaseDate = LocalDate.now();
			// Every item period starts on the first day of the current month, not on the purchase
			// day itself. The date is read fresh for each service, so items built across a month
			// boundary could get different months.
			LocalDate fromDateForInvoiceItem = purchaseDate.withDayOfMonth(1);
			String suffix = "";

			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yy");

			String formattedFromDate = fromDateForInvoiceItem.format(formatter);

			if (paymentDetails.getPlanType() == Constant.PAY_AS_YOU_GO) {

				YearMonth currentMonth = YearMonth.from(purchaseDate);
				// Pay-as-you-go items always cover the current calendar month, from day 1 through
				// its last day.
				LocalDate toDateForInvoiceItem = currentMonth.atEndOfMonth();
				String formattedToDate = toDateForInvoiceItem.format(formatter);

				suffix = Constant.PAY_AS_YOU_GO_DATA_SUFFIX + " : " + formattedFromDate + " - " + formattedToDate + " ";

			} else if (paymentDetails.getPlanType() == Constant.CHOOSE_YOUR_OWN_PLAN) {

				if (paymentDetails.getPaymentMode() == Constant.MONTHLY_PAYMENT_MODE) {

					YearMonth currentMonth = YearMonth.from(purchaseDate);
					LocalDate toDateForInvoiceItem = currentMonth.atEndOfMonth();
					String formattedToDate = toDateForInvoiceItem.format(formatter);
					suffix = Constant.MONTHLY_DATA_SUFFIX + " : " + formattedFromDate + " - " + formattedToDate + " ";
				} else if (paymentDetails.getPaymentMode() == Constant.ANNUAL_PAYMENT_MODE) {

					// Annual plans run from the first day of the purchase month to the last day of
					// the month before that month one year later. That is twelve whole calendar
					// months, and atEndOfMonth picks 28, 29, 30 or 31 days as needed.
					YearMonth targetMonth = YearMonth.from(purchaseDate.plusYears(1).minusMonths(1));
					LocalDate toDateForInvoiceItem = targetMonth.atEndOfMonth();
					String formattedToDate = toDateForInvoiceItem.format(formatter);

					suffix = Constant.ANNUAL_DATA_SUFFIX + " : " + formattedFromDate + " - " + formattedToDate + " ";
				}

			} else {
				// Plans that are neither pay-as-you-go nor choose-your-own get no date range.
				// Add-ons carry only the add-on suffix, and all other items get an empty suffix. A
				// choose-your-own plan whose mode is neither monthly nor annual also keeps the
				// empty suffix.
				if (servicesDetails.isAddOn()) {
					suffix = Constant.ADD_ON_DATA_SUFFIX;
				}

			}
			priceInfo.setSuffix(suffix);

			// A pro-rata coupon is attached only when the ratio is above zero. With zero or a
			// negative ratio the item is billed at full price.
			if (proRataRatio > 0) {
				priceInfo.setCouponName(proRataCouponCode);
				// The item total is converted to cents before the amount off is worked out. For
				// example, 3 units at 12.5 give 3750.0 cents.
				double totalPriceInCents = (servicesDetails.getUnits() * servicesDetails.getUnitPrice()) * 100;
				priceInfo.setAmountOff(CommonUtility.getAmountOffOnProRataRatio(totalPriceInCents, proRataRatio));

			}
			priceInfoList.add(priceInfo);
		}

		invoiceInfo.setPriceInfo(priceInfoList);

		// The due period is passed to the provider in days.
		invoiceInfo.setDaysUntilDue((long) dueDateDuration);
		// The invoice takes its currency from the first service only, so all services on one
		// invoice are expected to share that currency. An empty list fails here with
		// IndexOutOfBoundsException.
		invoiceInfo.setCurrency(servicesDetailsList.get(0).getCurrency());

		invoiceInfo.setAutomaticTax(automaticTax);
		invoiceInfo.setTaxId(taxId);

		logger.debug("All the information successfully attached in invoice.");

		// The percentage discount coupon is added only for a discount above zero. Zero leaves the
		// invoice without a coupon.
		if (discount > 0) {
			invoiceInfo.setCouponName(Constant.DISCOUNT_COUPON_CODE);
			invoiceInfo.setPercentageDiscount(discount);
		}

		stripeRequest.setInvoiceInfo(invoiceInfo);

		return stripeRequest;

	}

	/**
	 * Retrieves the invoice details from the payment gateway by its ID.
	 * 
	 * @param invoiceId the ID of the invoice to retrieve
	 * @return the download link for the invoice
	 */
	@Override
	public String getInvoice(String invoiceId) {
		logger.trace("Getting the invoice: {}.", invoiceId);
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		InvoiceInfo invoiceInfo = new InvoiceInfo();

		invoiceInfo.setInvoiceId(invoiceId);

		logger.debug("Getting the invoice information.");
		stripeRequest.setInvoiceInfo(invoiceInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.getInvoice(stripeRequest);

		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			// A download link is required. A 200 response without one throws, so a null link is
			// never returned.
			if (providerRequest != null && providerRequest.getInvoiceInfo() != null
					&& providerRequest.getInvoiceInfo().getInvoiceDownloadLink() != null) {

				return providerRequest.getInvoiceInfo().getInvoiceDownloadLink();
			} else {
				logger.error("Exception in getting invoice download link from payment gateway for invoice.");
				throw new PricingException(
						"Exception in getting invoice download link from payment gateway for invoice: " + invoiceId
								+ ".");
			}
		} else {
			logger.error("Unable to get the invoice download link from payment gateway for invoice.");
			throw new ProductException("Unable to get invoice download link from payment gateway for invoice: "
					+ invoiceId + " due to: " + providerResponse.getStatus().getMessage() + ".");
		}
	}

	/**
	 * Processes the payment for the given invoice ID.
	 *
	 * @param invoiceId the ID of the invoice to be paid
	 * @return true if the payment request succeeded (status code 200), false
	 *         otherwise
	 */
	@Override
	public boolean payInvoice(String customerId, String invoiceId, String paymentMethodId, boolean makeItDefault) {
		logger.trace("Paying the invoice.");
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		InvoiceInfo invoiceInfo = new InvoiceInfo();

		CardInfo cardInfo = new CardInfo();

		invoiceInfo.setInvoiceId(invoiceId);

		if (paymentMethodId != null) {
			invoiceInfo.setPaymentMethodID(paymentMethodId);

			cardInfo.setPaymentMethodId(paymentMethodId);
		}

		if (customerId != null) {
			cardInfo.setCustomerId(customerId);
		}

		cardInfo.setMakeItDefault(makeItDefault);

		stripeRequest.setInvoiceInfo(invoiceInfo);

		// Card info is only sent when the card should become the default one
		if (cardInfo != null && cardInfo.getCustomerId() != null && cardInfo.getPaymentMethodId() != null
				&& cardInfo.isMakeItDefault()) {
			stripeRequest.setCardInfo(cardInfo);
		}

		logger.debug("Payment is successfully done.");

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.payInvoice(stripeRequest);

		// The result depends only on the status code: 200 gives true and anything else gives
		// false. This method never throws on a provider failure.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the invoice or receipt for the given invoice ID.
	 *
	 * @param invoiceId the ID of the invoice to be sent
	 * @return true if the request succeeded (status code 200), false otherwise
	 */
	@Override
	public boolean sendInvoiceOrReceipt(String invoiceId) {
		logger.trace("Sending the invoice.");
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		InvoiceInfo invoiceInfo = new InvoiceInfo();

		invoiceInfo.setInvoiceId(invoiceId);

		stripeRequest.setInvoiceInfo(invoiceInfo);

		logger.debug("Invoice is successfully sent.");

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.sendInvoiceOrReceipt(stripeRequest);

		// The result depends only on the status code: 200 gives true and anything else gives
		// false. This method never throws on a provider failure.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates a checkout session for the given checkout session details.
	 *
	 * @param checkoutSessionDetails the details for the checkout session
	 * @return the details of the created checkout session, including session ID and
	 *         URL
	 */
	@Override
	public CheckoutSessionDetails createCheckoutSession(CheckoutSessionDetails checkoutSessionDetails) {
		logger.trace("Creating the checkout session.");
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		CheckoutSessionInfo checkoutSessionInfo = new CheckoutSessionInfo();

		checkoutSessionInfo.setCancelUrl(checkoutSessionDetails.getCancelUrl());
		checkoutSessionInfo.setSuccessUrl(checkoutSessionDetails.getSuccessUrl());
		checkoutSessionInfo.setCustId(checkoutSessionDetails.getCustomerId());

		logger.debug("While creating the checkout session the url send successfully with customer id.");

		stripeRequest.setCheckoutSessionInfo(checkoutSessionInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.createSessionID(stripeRequest);

		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			// Both the session ID and the session URL must be present. The details passed in are
			// filled in and returned as the same object.
			if (providerRequest != null && providerRequest.getCheckoutSessionInfo() != null
					&& providerRequest.getCheckoutSessionInfo().getSessionId() != null
					&& providerRequest.getCheckoutSessionInfo().getSessionUrl() != null) {
				checkoutSessionDetails.setSessionId(providerRequest.getCheckoutSessionInfo().getSessionId());
				checkoutSessionDetails.setSessionUrl(providerRequest.getCheckoutSessionInfo().getSessionUrl());
				return checkoutSessionDetails;
			} else {
				logger.error("Exception in creation of session id at payment gateway for customer.");
				throw new CardException("Exception in creation of session id at payment gateway for customer.");
			}
		} else {
			logger.error("Unable to create session id at payment gateway for customer.");
			throw new CardException("Unable to create session id at payment gateway for customer.");
		}
	}

	/**
	 * Creates a registration at the payment gateway for collecting tax based on the
	 * provided country, state, and tax parameters.
	 *
	 * @param country     the country where the tax will be registered
	 * @param countryCode the ISO country code of the country
	 * @param state       the state within the country
	 * @param automaticTax flag indicating whether automatic tax collection should be enabled
	 * @param taxRate     the tax rate to be applied
	 * @return the registration ID as a string, or tax ID as fallback if registration
	 *         ID is not available
	 */
	@Override
	public String createRegistration(String country, String countryCode, String state, boolean automaticTax,
			double taxRate) {
		logger.trace("Creating the registration for collecting the tax.");
		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		TaxInfo taxInfo = new TaxInfo();

		taxInfo.setCountry(country);

		taxInfo.setCountryCode(countryCode);
		taxInfo.setState(state);
		taxInfo.setAutomaticTax(automaticTax);
		taxInfo.setTaxRate(taxRate);

		logger.debug("In create registration for tax info: {}.", taxInfo);

		stripeRequest.setTaxInfo(taxInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.createTaxRegistration(stripeRequest);

		if (providerResponse.getStatus().getStatusCode() == 200) {
			ProviderRequest providerRequest = (ProviderRequest) providerResponse.getData();

			if (providerRequest != null && providerRequest.getTaxInfo() != null) {

				// The registration ID is preferred, and the tax ID is used only when no
				// registration ID is returned. If neither is present, TaxRegistrationException is
				// thrown.
				if (providerRequest.getTaxInfo().getRegistration() != null
						&& providerRequest.getTaxInfo().getRegistration().getId() != null)
					return providerRequest.getTaxInfo().getRegistration().getId();
				else if (providerRequest.getTaxInfo().getTaxId() != null
						&& providerRequest.getTaxInfo().getTaxId() != "")
					return providerRequest.getTaxInfo().getTaxId();
				else {
					logger.error("Exception in fetching registration id.");
					throw new TaxRegistrationException("Exception in fetching registration id.");
				}
			} else {
				logger.error("Exception in creation for the registration tax.");
				throw new TaxRegistrationException("Exception in creation for the registration tax.");
			}
		} else {
			logger.error("Unable to create session id at payment gateway for customer.");
			throw new TaxRegistrationException("Unable to create session id at payment gateway for customer.");
		}
	}

	/**
	 * Deletes a customer from the payment gateway system by their customer ID.
	 *
	 * @param ppCustomerId the customer ID of the customer to delete
	 * @return true if the customer was successfully deleted (status code 200), false
	 *         otherwise
	 */
	@Override
	public boolean deleteCustomer(String ppCustomerId) {
		logger.info("Initiating customer deletion for customer ID: {}", ppCustomerId);

		PaymentProvideBuilder paymentProvideBuilder = PaymentProvideBuilder.getPaymentProviderInstance();

		StripeRequest stripeRequest = new StripeRequest();

		CustomerInfo customerInfo = new CustomerInfo();

		Customer customer = new Customer();

		// Set customer ID in request
		customer.setId(ppCustomerId);

		logger.debug("Preparing Stripe request for customer ID: {}", ppCustomerId);

		customerInfo.setCustomer(customer);

		stripeRequest.setCustomerInfo(customerInfo);

		// Execute the payment action
		ProviderResponse providerResponse = paymentProvideBuilder.deleteCustomer(stripeRequest);

		// A false return, not an exception, reports failure. Only status 200 counts as deleted.
		if (providerResponse.getStatus().getStatusCode() == 200) {
			logger.info("Successfully deleted customer with ID: {}", ppCustomerId);
			return true;
		} else {
			logger.error("Failed to delete customer with ID: {}. Response status: {}", ppCustomerId,
					providerResponse.getStatus().getStatusCode());
			return false;
		}
	}
}
