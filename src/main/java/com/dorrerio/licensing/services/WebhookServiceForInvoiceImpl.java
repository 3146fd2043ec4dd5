/*
 * Updates stored invoices from Stripe webhook events. processEvent turns the event into JSON with
 * Stripe's own Gson and takes its data.object. When that object has no entries, the full event is
 * fetched again from the Stripe API by its id. Either way the object goes to processObjectDetails,
 * which finds the local invoice by the object's id, maps the status to a local value and saves the
 * invoice.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.enums.InvoiceStatusEnum;
import com.dorrerio.licensing.repository.InvoiceRepository;
import com.dorrerio.licensing.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stripe.exception.StripeException;
import com.stripe.model.Event;
import com.stripe.net.ApiResource;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebhookServiceForInvoiceImpl implements WebhookServiceForInvoice {

	private static final Logger logger = LoggerFactory.getLogger(WebhookServiceForInvoiceImpl.class);


	    @Autowired
	    private InvoiceRepository invoiceRepository;

	    private static final Gson gson = new Gson();

	    
		@Override
		public void processEvent(Event event) {
			  String eventType = event.getType();
		        logger.debug("Event type: " + eventType);

		        // Serializing with ApiResource.GSON keeps Stripe's field names, so keys such as
		        // id, status and hosted_invoice_url can be read directly from the JSON tree.
		        JsonObject jsonObject = JsonParser.parseString(ApiResource.GSON.toJson(event)).getAsJsonObject();
		        JsonObject dataObject = jsonObject.getAsJsonObject("data").getAsJsonObject("object");
		        logger.debug("Received raw payload: " + jsonObject);

		        // An empty data.object gives nothing to match against, so the event id is used to
		        // ask Stripe for the complete event.
		        if (dataObject.entrySet().isEmpty()) {
		            logger.warn("Data object is empty, fetching from Stripe API.");
		            fetchEventFromStripe(event.getId());
		        } else {
		            logger.debug("Extracted Data Object: " + dataObject);
		            processObjectDetails(dataObject);
		        }
			
		}
	
		 /**
		  * Any StripeException from the retrieve call is caught and logged, so a failed fetch
		  * leaves the invoice unchanged and nothing is thrown to the caller.
		  */
		 private void fetchEventFromStripe(String eventId) {
		        try {
		            // Fetch full event details from Stripe API
		            Event stripeEvent = Event.retrieve(eventId);
		            JsonObject fetchedDataObject = JsonParser.parseString(ApiResource.GSON.toJson(stripeEvent))
		                                                     .getAsJsonObject().getAsJsonObject("data").getAsJsonObject("object");
		            logger.debug("Successfully retrieved Event from Stripe API with event type {}, event Id {} and object data {}", stripeEvent.getType(),stripeEvent.getId(),fetchedDataObject);

		            if (!fetchedDataObject.entrySet().isEmpty()) {
		                processObjectDetails(fetchedDataObject);
		            } else {
		                logger.error("No additional details found after fetching with stripe event id {}", stripeEvent);
		            }
		        } catch (StripeException e) {
		            logger.error("Stripe API error with event id :" + eventId+e.getMessage());
		        }
		    }

		    /**
		     * The object's id is the key passed to findInvoiceById; without an id, or with no
		     * matching row, the method logs an error and saves nothing.
		     */
		    private void processObjectDetails(JsonObject dataObject) {
		    	   String stripeInvoiceId = dataObject.has("id") ? dataObject.get("id").getAsString() : null;
		            if (stripeInvoiceId == null) {
		                logger.error("No invoice ID found in Stripe event with invoice id {}", dataObject);
		                return;
		            }
		        
		        Optional<Invoice>  optionalInvoice = Optional.ofNullable(invoiceRepository.findInvoiceById(stripeInvoiceId));
		        logger.debug(" Invoice id fetched from the database {}", optionalInvoice);

		        if (optionalInvoice.isPresent()) {
		            Invoice invoice = optionalInvoice.get();
		            logger.debug("Found invoice in DB: " + invoice.getInvoiceNumber());

		            // A paid status sets PAID and stores the hosted invoice URL, or null when that
		            // field is absent; a failed status sets FAILURE; any other status is only
		            // logged.
		            if (dataObject.has("status")) {
		                String status = dataObject.get("status").getAsString();
		                logger.debug("Status of the webhook has paid or not {}.",status);

		                if (status.equalsIgnoreCase(Constant.INVOICE_STATUS_PAID)) {
		                	invoice.setInvoiceStatus(InvoiceStatusEnum.PAID.getVal());
		                	logger.debug("Status of invoice is paid with invoice id {}",optionalInvoice);
		                	 String stripeInvoiceUrl = dataObject.has("hosted_invoice_url") ? dataObject.get("hosted_invoice_url").getAsString() : null;
			                    invoice.setInvoiceLink(stripeInvoiceUrl); 
		                	
		                } else if (status.equalsIgnoreCase(Constant.INVOICE_STATUS_FAILED)) {
		                	logger.debug("Status of invoice is failed with invoice id {}",optionalInvoice);
		                	invoice.setInvoiceStatus(InvoiceStatusEnum.FAILURE.getVal());
		                }else {
		                	logger.debug("In invoice, there is neither 'paid' nor 'failed'; it is another status: {}", dataObject);

		                }

		                logger.debug("Updated Invoice Status: " + status);
		            }

		            // The invoice is saved whenever it was found, even when the object had no
		            // status or an unrecognized one, in which case its fields are unchanged.
		            invoiceRepository.save(invoice);
		            logger.debug("Invoice updated successfully in the database.");
		        } else {
		            logger.error("No matching invoice found in DB for Stripe Invoice ID: " + stripeInvoiceId);
		        }
		    }
		



}
