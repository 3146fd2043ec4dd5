package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.PaymentMode;
import com.dorrerio.licensing.entity.Policy;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.payloads.AccountDetails;
import com.dorrerio.licensing.payloads.CardDetails;
import com.dorrerio.licensing.payloads.CheckoutSessionDetails;

import java.util.List;

/**
 * This interface PaymentGatewayService contains methods related to account, 
 * invoice, payments, product, pricing, customer, cards, service template, 
 * customer sessions and tax.
 * 
 */
public interface PaymentGatewayService {

    /**
     * This method is used to create a customer at the payment gateway for
     * making payments and generating invoices.
     * 
     * @param entry account to be created as customer.
     * @return Account object after creating customer.
     */
    Account createCustomer(Account entry);

    /**
     * This method is used to update a customer at the payment gateway.
     * 
     * @param entry updated account.
     * @return Account object after updating the customer.
     */
    Account updateCustomer(Account entry) ;

    /**
     * This method gets the product at the payment gateway for a subscription template.
     * 
     * @param entry subscription template of the product.
     * @return object of Subscriptiontemplate
     */
    SubscriptionTemplate getProduct(SubscriptionTemplate entry);

    /**
     * This method creates the product at the payment gateway based on subscription template details.
     * 
     * @param request subscription template of the product.
     * @return SubscriptionTemplate object after creating the product
     */
    SubscriptionTemplate createProduct(SubscriptionTemplate request);

    /**
     * This method gets the price of a product at the payment gateway.
     * 
     * @param entry subscription template of the product.
     * @param paymentMode payment mode of the price.
     * @param price price details.
     * @param isDefault boolean flag for default price.
     * @return price id of the product.
     */
    String getPricing(SubscriptionTemplate entry,PaymentMode paymentMode,PriceDetails price,boolean isDefault);

    /**
     * This method creates the price of a product for a payment mode.
     * 
     * @param subscriptionTemplate subscription template of the product.
     * @param policy policy of the price.
     * @param paymentMode payment mode of the price.
     * @param priceDetails price details.
     * @param isAddOn boolean flag for add on price.
     * @return price id of the created price.
     */
    String createPricing(SubscriptionTemplate subscriptionTemplate,Policy policy,PaymentMode paymentMode,PriceDetails priceDetails ,boolean isAddOn);

    /**
     * This method get the cards registered with a customer.
     * 
     * @param ppCustomerId payment processor customer id.
     * @return the list of customer card details.
     */
    List<CardDetails> getCards(String ppCustomerId);

    /**
     * This method deletes a card.
     * 
     * @param cardId id of the card.
     */
    boolean deleteCard(String cardId);

    /**
     * This method delete all the cards of a customer
     * 
     * @param ppCustomerId payment processor customer id.
     */
    boolean deleteCustomerAllCards(String ppCustomerId);

    /**
     * This method creates an invoice at the payment gateway for the given
     * period, pro-rata and discount.
     * 
     * @param accountDetails account details of the invoice.
     * @param duration due date duration in days.
     * @param ratio pro-rata ratio.
     * @param time pro-rata coupon name.
     * @param discount discount to be applied.
     * @param formattedFromDate start date of the period.
     * @param formattedToDate end date of the period.
     * @param isGST boolean flag for automatic tax.
     * @param gstNumber tax registration id.
     * @return created invoice.
     */
    Invoice createInvoice(AccountDetails accountDetails,int duration,double ratio,String time,int discount, String formattedFromDate,String formattedToDate ,boolean isGST ,String gstNumber);

    /**
     * This method is to get the invoice created at the payment gateway.
     * 
     * @param invoiceId invoice id.
     * @return invoice link(URL) 
     */
    String getInvoice(String invoiceId);

    /**
     * This method is purposed to make payment of invoice created . 
     * 
     * @param ppCustomerId payment processor customer id.
     * @param invoiceId invoice id.
     * @param paymentMethodId payment method id.
     * @param makeItDefault boolean flag to make the payment method default.
     * @return status(boolean) , paid status is 'true' , otherwise 'false'
     */
    boolean payInvoice(String ppCustomerId,String invoiceId, String paymentMethodId,boolean makeItDefault);

    /**
     * This method sends the invoice or receipt of an invoice. 
     * 
     * @param invoiceId invoice id.
     * @return status(boolean), sent status is 'true', otherwise 'false'
     */
    boolean sendInvoiceOrReceipt(String invoiceId);

    /**
     * This method creates a checkout session at the payment gateway. 
     * 
     * @param entry checkout session details.
     * @return checkout session details.
     */
    CheckoutSessionDetails createCheckoutSession(CheckoutSessionDetails entry);
    /**
     * Creates a tax registration at the payment gateway from a local tax id, a country code and a
     * state code. It returns the result as a String; isDefaultRegistration and startThreshold go
     * to the gateway as given.
     */
    String createRegistration(String localTaxId, String countryCode, String stateCode,boolean isDefaultRegistration,double startThreshold);
    /**
     * Deletes the customer with the given payment processor customer id at the payment gateway and
     * returns a boolean status.
     */
    boolean deleteCustomer(String ppCustomerId);

}
