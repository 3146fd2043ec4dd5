/*
 * Receives Stripe webhook calls on /cr/webhook/stripe, turns the raw JSON body into a Stripe
 * Event, and passes it to WebhookServiceForInvoice. The handler itself holds no event logic. It
 * only rejects a body that parses to nothing and acknowledges the call once processing returns.
 */
package com.dorrerio.licensing.controller;

import com.dorrerio.licensing.services.WebhookServiceForInvoice;
import com.stripe.model.Event;
import com.stripe.net.ApiResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller class to handle Stripe webhook events.
 */
@RestController
@RequestMapping("/cr/webhook")
public class WebhookController {

    // Logger instance for logging events
    private static final Logger logger = LogManager.getLogger(WebhookController.class);

    // Stripe webhook secret from application properties
    @Value("${stripe.webhook.secret}")
    private String stripeWebhookSecret;

    // Service to handle webhook events
    @Autowired
    private WebhookServiceForInvoice webhookServiceForInvoice;

    /**
     * Endpoint to handle incoming Stripe webhook events.
     * 
     * @param payload the Stripe event as JSON, read with Stripe's own Gson so data.object is kept
     * @return ResponseEntity indicating the result of the webhook handling
     */
    @PostMapping("/stripe")
    public ResponseEntity<String> handleStripeWebhook(@RequestBody String payload) {
        // The body is taken as a plain String rather than bound by Spring, so Stripe's own Gson
        // does the parsing. Malformed JSON makes Gson throw here, and nothing in this method
        // catches it.
        Event event = ApiResource.GSON.fromJson(payload, Event.class);
        // Gson returns null for an empty body, so this branch is what turns an empty request into
        // a 400.
        if (event == null) {
            logger.warn("Received a null event");
            return ResponseEntity.badRequest().body("Invalid event");
        }

        logger.debug("Received Stripe webhook event: {}", event);
        // Processing runs synchronously on the request thread, so if processEvent throws, the
        // exception propagates and the success reply below is never sent.
        webhookServiceForInvoice.processEvent(event);
        return ResponseEntity.ok("Webhook received successfully");
    }
}
