/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library.
 * It keeps customers, products, prices, cards, invoices, sessions and tax registrations in memory.
 * As a billing stand-in it answers every payment unpaid unless a test has set it to paid. */
package com.dorrerio.paymentgateway.builder;

import com.dorrerio.paymentgateway.model.request.stripe.CardInfo;
import com.dorrerio.paymentgateway.model.request.stripe.InvoiceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PaymentMethodInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PriceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.StripeRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;
import com.stripe.model.Customer;
import com.stripe.model.Product;
import com.stripe.model.tax.Registration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Single entry point of the payment gateway. Each call takes a StripeRequest and answers with a
 * status and the request filled in with what the gateway made.
 */
public class PaymentProvideBuilder {

	private static final PaymentProvideBuilder instance = new PaymentProvideBuilder();

	private final AtomicLong sequence = new AtomicLong();
	private final Map<String, Customer> customers = new ConcurrentHashMap<>();
	private final Map<String, Product> products = new ConcurrentHashMap<>();
	private final Map<String, PriceInfo> pricesByLookUpKey = new ConcurrentHashMap<>();
	private final Map<String, PriceInfo> pricesById = new ConcurrentHashMap<>();
	private final Map<String, List<CardInfo>> cardsByCustomer = new ConcurrentHashMap<>();
	private final Map<String, InvoiceInfo> invoices = new ConcurrentHashMap<>();
	private volatile boolean paymentsSucceed = false;

	private PaymentProvideBuilder() {
	}

	public static PaymentProvideBuilder getPaymentProviderInstance() {
		return instance;
	}

	/**
	 * Only a test calls this: the billing stand-in answers payments unpaid until then.
	 */
	public void setPaymentsSucceed(boolean paymentsSucceed) {
		this.paymentsSucceed = paymentsSucceed;
	}

	/**
	 * Only a test calls this: puts a card on a known customer.
	 */
	public void addCard(String customerId, CardInfo cardInfo) {
		cardInfo.setPaymentMethodId(newId("pm"));
		cardsByCustomer.get(customerId).add(cardInfo);
	}

	private String newId(String prefix) {
		return prefix + "_" + sequence.incrementAndGet();
	}

	private ProviderResponse ok(StripeRequest request) {
		return new ProviderResponse(200, "OK", request);
	}

	private ProviderResponse notFound(String what) {
		return new ProviderResponse(404, "No such " + what + ".", null);
	}

	public ProviderResponse createCustomer(StripeRequest request) {
		Customer customer = request.getCustomerInfo().getCustomer();
		customer.setId(newId("cus"));
		customers.put(customer.getId(), customer);
		cardsByCustomer.put(customer.getId(), new ArrayList<>());
		return ok(request);
	}

	public ProviderResponse updateCustomer(StripeRequest request) {
		Customer customer = request.getCustomerInfo().getCustomer();
		if (customer.getId() == null || customers.replace(customer.getId(), customer) == null) {
			return notFound("customer: " + customer.getId());
		}
		return ok(request);
	}

	public ProviderResponse deleteCustomer(StripeRequest request) {
		String customerId = request.getCustomerInfo().getCustomer().getId();
		if (customerId == null || customers.remove(customerId) == null) {
			return notFound("customer: " + customerId);
		}
		cardsByCustomer.remove(customerId);
		return ok(request);
	}

	public ProviderResponse getProduct(StripeRequest request) {
		Product product = products.get(request.getProductInfo().getProduct().getId());
		if (product == null) {
			return notFound("product: " + request.getProductInfo().getProduct().getId());
		}
		request.getProductInfo().setProduct(product);
		return ok(request);
	}

	public ProviderResponse createProduct(StripeRequest request) {
		Product product = request.getProductInfo().getProduct();
		if (product.getId() == null) {
			product.setId(newId("prod"));
		}
		if (products.putIfAbsent(product.getId(), product) != null) {
			return new ProviderResponse(409, "Product already exists: " + product.getId() + ".", null);
		}
		return ok(request);
	}

	/**
	 * An unknown look-up key answers 200 without a price id: no such price yet.
	 */
	public ProviderResponse getPrice(StripeRequest request) {
		PriceInfo price = pricesByLookUpKey.get(request.getPriceInfo().getLookUpKey());
		if (price != null) {
			request.setPriceInfo(price);
		}
		return ok(request);
	}

	public ProviderResponse createPricing(StripeRequest request) {
		PriceInfo price = request.getPriceInfo();
		if (price.getProductId() == null || !products.containsKey(price.getProductId())) {
			return notFound("product: " + price.getProductId());
		}
		price.setPriceId(newId("price"));
		pricesById.put(price.getPriceId(), price);
		pricesByLookUpKey.put(price.getLookUpKey(), price);
		return ok(request);
	}

	public ProviderResponse getCards(StripeRequest request) {
		String customerId = request.getCardInfo().getCustomerId();
		List<CardInfo> cards = customerId == null ? null : cardsByCustomer.get(customerId);
		if (cards == null) {
			return notFound("customer: " + customerId);
		}
		PaymentMethodInfo paymentMethodInfo = new PaymentMethodInfo();
		paymentMethodInfo.setCustomerId(customerId);
		paymentMethodInfo.setCardInfo(new ArrayList<>(cards));
		request.setPaymentMethodInfo(paymentMethodInfo);
		return ok(request);
	}

	public ProviderResponse deleteCard(StripeRequest request) {
		String paymentMethodId = request.getCardInfo().getPaymentMethodId();
		for (List<CardInfo> cards : cardsByCustomer.values()) {
			if (cards.removeIf(card -> card.getPaymentMethodId().equals(paymentMethodId))) {
				return ok(request);
			}
		}
		return notFound("payment method: " + paymentMethodId);
	}

	public ProviderResponse deleteCustomerAllCards(StripeRequest request) {
		List<CardInfo> cards = cardsByCustomer.get(String.valueOf(request.getCustomerInfo().getCustomer().getId()));
		if (cards == null) {
			return notFound("customer: " + request.getCustomerInfo().getCustomer().getId());
		}
		cards.clear();
		return ok(request);
	}

	/**
	 * Total of the lines: price times quantity, less each line's amount off (in cents), less the
	 * percentage discount.
	 */
	public ProviderResponse createInvoice(StripeRequest request) {
		InvoiceInfo invoice = request.getInvoiceInfo();
		if (invoice.getCustomerId() == null || !customers.containsKey(invoice.getCustomerId())) {
			return notFound("customer: " + invoice.getCustomerId());
		}
		BigDecimal total = BigDecimal.ZERO;
		for (PriceInfo line : invoice.getPriceInfo()) {
			PriceInfo price = line.getPriceId() == null ? null : pricesById.get(line.getPriceId());
			if (price == null) {
				return notFound("price: " + line.getPriceId());
			}
			total = total.add(price.getUnitPrice().multiply(BigDecimal.valueOf(line.getQuantity())))
					.subtract(BigDecimal.valueOf(line.getAmountOff()).movePointLeft(2));
		}
		total = total.multiply(BigDecimal.valueOf(100 - invoice.getPercentageDiscount())).movePointLeft(2);
		invoice.setTotalAmount(total.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP));
		invoice.setInvoiceId(newId("in"));
		invoice.setInvoiceNumber(String.format("INV-%06d", invoices.size() + 1));
		invoice.setInvoiceDownloadLink("/invoices/" + invoice.getInvoiceId() + "/pdf");
		invoices.put(invoice.getInvoiceId(), invoice);
		return ok(request);
	}

	public ProviderResponse getInvoice(StripeRequest request) {
		InvoiceInfo invoice = invoices.get(String.valueOf(request.getInvoiceInfo().getInvoiceId()));
		if (invoice == null) {
			return notFound("invoice: " + request.getInvoiceInfo().getInvoiceId());
		}
		request.setInvoiceInfo(invoice);
		return ok(request);
	}

	/**
	 * Answers unpaid (402) unless a test has set payments to succeed.
	 */
	public ProviderResponse payInvoice(StripeRequest request) {
		if (!invoices.containsKey(String.valueOf(request.getInvoiceInfo().getInvoiceId()))) {
			return notFound("invoice: " + request.getInvoiceInfo().getInvoiceId());
		}
		if (!paymentsSucceed) {
			return new ProviderResponse(402, "Payment refused by the billing stand-in.", null);
		}
		return ok(request);
	}

	public ProviderResponse sendInvoiceOrReceipt(StripeRequest request) {
		return invoices.containsKey(String.valueOf(request.getInvoiceInfo().getInvoiceId())) ? ok(request)
				: notFound("invoice: " + request.getInvoiceInfo().getInvoiceId());
	}

	public ProviderResponse createSessionID(StripeRequest request) {
		String customerId = request.getCheckoutSessionInfo().getCustId();
		if (customerId == null || !customers.containsKey(customerId)) {
			return notFound("customer: " + customerId);
		}
		request.getCheckoutSessionInfo().setSessionId(newId("cs"));
		request.getCheckoutSessionInfo().setSessionUrl("/checkout/" + request.getCheckoutSessionInfo().getSessionId());
		return ok(request);
	}

	public ProviderResponse createTaxRegistration(StripeRequest request) {
		Registration registration = new Registration();
		registration.setId(newId("taxreg"));
		request.getTaxInfo().setRegistration(registration);
		return ok(request);
	}
}
