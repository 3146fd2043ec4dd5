/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.request;

import com.dorrerio.paymentgateway.model.request.stripe.CardInfo;
import com.dorrerio.paymentgateway.model.request.stripe.CheckoutSessionInfo;
import com.dorrerio.paymentgateway.model.request.stripe.CustomerInfo;
import com.dorrerio.paymentgateway.model.request.stripe.InvoiceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PaymentMethodInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PriceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.ProductInfo;
import com.dorrerio.paymentgateway.model.request.stripe.TaxInfo;

/**
 * Request to the payment gateway; each call reads the parts it needs.
 */
public class ProviderRequest {

	private CustomerInfo customerInfo;
	private ProductInfo productInfo;
	private PriceInfo priceInfo;
	private CardInfo cardInfo;
	private PaymentMethodInfo paymentMethodInfo;
	private InvoiceInfo invoiceInfo;
	private CheckoutSessionInfo checkoutSessionInfo;
	private TaxInfo taxInfo;

	public CustomerInfo getCustomerInfo() {
		return customerInfo;
	}

	public void setCustomerInfo(CustomerInfo customerInfo) {
		this.customerInfo = customerInfo;
	}

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public void setPriceInfo(PriceInfo priceInfo) {
		this.priceInfo = priceInfo;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public void setCardInfo(CardInfo cardInfo) {
		this.cardInfo = cardInfo;
	}

	public PaymentMethodInfo getPaymentMethodInfo() {
		return paymentMethodInfo;
	}

	public void setPaymentMethodInfo(PaymentMethodInfo paymentMethodInfo) {
		this.paymentMethodInfo = paymentMethodInfo;
	}

	public InvoiceInfo getInvoiceInfo() {
		return invoiceInfo;
	}

	public void setInvoiceInfo(InvoiceInfo invoiceInfo) {
		this.invoiceInfo = invoiceInfo;
	}

	public CheckoutSessionInfo getCheckoutSessionInfo() {
		return checkoutSessionInfo;
	}

	public void setCheckoutSessionInfo(CheckoutSessionInfo checkoutSessionInfo) {
		this.checkoutSessionInfo = checkoutSessionInfo;
	}

	public TaxInfo getTaxInfo() {
		return taxInfo;
	}

	public void setTaxInfo(TaxInfo taxInfo) {
		this.taxInfo = taxInfo;
	}
}
