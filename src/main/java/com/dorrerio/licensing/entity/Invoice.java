/*
 * Persists a payment gateway invoice for one account and serves it as JSON. Each invoice points to
 * its Account through the account_id column in a many-to-one link, so one account can have many
 * invoices. invoiceStatus is a short code checked by @InvoiceStatusValidation, whose message lists
 * 0 created, 1 paid and 2 failure. NON_NULL drops null text fields and a null account from the
 * JSON.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.customValidation.InvoiceStatusValidation;
import com.fasterxml.jackson.annotation.JsonInclude;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * An invoice made at the payment gateway for an account: its gateway id and number, status,
 * total, due date, link and the reminders sent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class Invoice {

    /**
     * This is the local key, generated on save, and it is unrelated to the gateway's invoiceId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    /**
     * Id of the invoice at the payment gateway.
     */
    private String invoiceId;

    private String invoiceNumber;

    /**
     * setInvoiceStatus accepts any short, and the constraint is checked only when the invoice goes
     * through Bean Validation.
     */
    @InvoiceStatusValidation
    private short invoiceStatus;

    private double totalAmount;

    private long dueDate;

    private long creationDate;

    private long reminders;

    private String invoiceLink;

    /**
     * ManyToOne fetches eagerly by default in JPA, so loading an invoice also loads its account.
     */
    @ManyToOne
    @JoinColumn(name = "account_id")
    private Account account;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public short getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(short invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getReminders() {
        return reminders;
    }

    public void setReminders(long reminders) {
        this.reminders = reminders;
    }

    public String getInvoiceLink() {
        return invoiceLink;
    }

    public void setInvoiceLink(String invoiceLink) {
        this.invoiceLink = invoiceLink;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Invoice{");
        sb.append("id=").append(id);
        sb.append(", invoiceId='").append(invoiceId).append('\'');
        sb.append(", invoiceNumber='").append(invoiceNumber).append('\'');
        sb.append(", invoiceStatus=").append(invoiceStatus);
        sb.append(", totalAmount=").append(totalAmount);
        sb.append(", dueDate=").append(dueDate);
        sb.append(", creationDate=").append(creationDate);
        sb.append(", reminders=").append(reminders);
        sb.append(", invoiceLink='").append(invoiceLink).append('\'');
        // Includes the whole Account through its toString, so printing an invoice also prints its
        // account.
        sb.append(", account=").append(account);
        sb.append('}');
        return sb.toString();
    }
}
