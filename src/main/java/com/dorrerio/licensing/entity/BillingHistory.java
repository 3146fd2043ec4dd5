/*
 * JPA entity for one billing record: a generated id plus invoice, license, status and amount, all
 * stored as strings. It declares no accessors, so JPA reads and writes the fields directly.
 */
package com.dorrerio.licensing.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * <p/>
 * Billing Details of Account.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class BillingHistory {

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private long billingId;

  private String invoice;

  private String license;

  private String status;

  private String amount;

}
