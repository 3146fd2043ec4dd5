/* Stand-in for the payment gateway library (com.dorrerio.paymentgateway): not the real library. */
package com.dorrerio.paymentgateway.model.request.stripe;

import java.math.BigDecimal;
import java.util.List;

/**
 * Invoice part of a gateway request: lines in, id, number, total and link out.
 */
public class InvoiceInfo {

	private String invoiceId;
	private String invoiceNumber;
	private String customerId;
	private List<PriceInfo> priceInfo;
	private Long daysUntilDue;
	private String currency;
	private boolean automaticTax;
	private String taxId;
	private String couponName;
	private int percentageDiscount;
	private String paymentMethodID;
	private BigDecimal totalAmount;
	private String invoiceDownloadLink;

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public List<PriceInfo> getPriceInfo() {
		return priceInfo;
	}

	public void setPriceInfo(List<PriceInfo> priceInfo) {
		this.priceInfo = priceInfo;
	}

	public Long getDaysUntilDue() {
		return daysUntilDue;
	}

	public void setDaysUntilDue(Long daysUntilDue) {
		this.daysUntilDue = daysUntilDue;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public boolean isAutomaticTax() {
		return automaticTax;
	}

	public void setAutomaticTax(boolean automaticTax) {
		this.automaticTax = automaticTax;
	}

	public String getTaxId() {
		return taxId;
	}

	public void setTaxId(String taxId) {
		this.taxId = taxId;
	}

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public int getPercentageDiscount() {
		return percentageDiscount;
	}

	public void setPercentageDiscount(int percentageDiscount) {
		this.percentageDiscount = percentageDiscount;
	}

	public String getPaymentMethodID() {
		return paymentMethodID;
	}

	public void setPaymentMethodID(String paymentMethodID) {
		this.paymentMethodID = paymentMethodID;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getInvoiceDownloadLink() {
		return invoiceDownloadLink;
	}

	public void setInvoiceDownloadLink(String invoiceDownloadLink) {
		this.invoiceDownloadLink = invoiceDownloadLink;
	}
}
