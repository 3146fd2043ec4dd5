/*
 * Carries how a registration is paid. planType and paymentMode are short codes checked by their
 * constraint annotations, paymentMethodId names the card, and makeItDefault asks for that card to
 * become the default.
 */
package com.dorrerio.licensing.payloads;

import com.dorrerio.licensing.customValidation.PaymentModeValidation;
import com.dorrerio.licensing.customValidation.PlanTypeValidation;

/**
 * How a registration is paid: plan type, payment mode and the card to pay with.
 */
public class PaymentDetails {

  /**
   * The constraint's message allows 0 for pay as you go or 1 for create your own plan. As a
   * primitive, a value missing from the JSON reads as 0.
   */
  @PlanTypeValidation
  private short planType;

  /**
   * The constraint's message allows 0 for monthly or 1 for annually, and a missing value again
   * reads as 0.
   */
  @PaymentModeValidation
  private short paymentMode;

  private String paymentMethodId;

  private boolean makeItDefault;

  public short getPlanType()
  {
    return planType;
  }

  public void setPlanType(short planType)
  {
    this.planType = planType;
  }

  public short getPaymentMode()
  {
    return paymentMode;
  }

  public void setPaymentMode(short paymentMode)
  {
    this.paymentMode = paymentMode;
  }

  public String getPaymentMethodId()
  {
    return paymentMethodId;
  }

  public void setPaymentMethodId(String paymentMethodId)
  {
    this.paymentMethodId = paymentMethodId;
  }

  public boolean isMakeItDefault()
  {
    return makeItDefault;
  }

  public void setMakeItDefault(boolean makeItDefault)
  {
    this.makeItDefault = makeItDefault;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("PaymentDetails{");
    sb.append("planType=").append(planType);
    sb.append(", paymentMode=").append(paymentMode);
    sb.append(", paymentMethodId='").append(paymentMethodId).append('\'');
    sb.append(", makeItDefault=").append(makeItDefault);
    sb.append('}');
    return sb.toString();
  }
}
