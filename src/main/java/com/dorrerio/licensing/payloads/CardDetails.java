/*
 * Carries one saved card of a gateway customer in both directions between the client and the
 * service. ppCustomerId and ppPaymentMethodId are the gateway's ids, while brand, cardNumber,
 * cardHolderName and the expiry describe the card. defaultPayMethod reports whether the card is
 * the current default, and makeItDefault asks for it to become one. NON_NULL leaves out null
 * strings, while the long and boolean fields always appear.
 */
package com.dorrerio.licensing.payloads;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A card of the account's payment gateway customer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardDetails {

  private String ppCustomerId;

  private String ppPaymentMethodId;

  private String brand;

  private String cardNumber;

  private String cardHolderName;

  /**
   * An unset expMonth or expYear is written as 0, since a primitive is never null and NON_NULL
   * cannot drop it.
   */
  private long expMonth;

  private long expYear;

  private boolean defaultPayMethod;

  /**
   * A request flag, kept apart from defaultPayMethod so that asking for a change does not
   * overwrite the reported state.
   */
  private boolean makeItDefault;

  public String getPpCustomerId()
  {
    return ppCustomerId;
  }

  public void setPpCustomerId(String ppCustomerId)
  {
    this.ppCustomerId = ppCustomerId;
  }

  public String getPpPaymentMethodId()
  {
    return ppPaymentMethodId;
  }

  public void setPpPaymentMethodId(String ppPaymentMethodId)
  {
    this.ppPaymentMethodId = ppPaymentMethodId;
  }

  public String getBrand()
  {
    return brand;
  }

  public void setBrand(String brand)
  {
    this.brand = brand;
  }

  public String getCardNumber()
  {
    return cardNumber;
  }

  public void setCardNumber(String cardNumber)
  {
    this.cardNumber = cardNumber;
  }

  public String getCardHolderName()
  {
    return cardHolderName;
  }

  public void setCardHolderName(String cardHolderName)
  {
    this.cardHolderName = cardHolderName;
  }

  public long getExpMonth()
  {
    return expMonth;
  }

  public void setExpMonth(long expMonth)
  {
    this.expMonth = expMonth;
  }

  public long getExpYear()
  {
    return expYear;
  }

  public void setExpYear(long expYear)
  {
    this.expYear = expYear;
  }

  public boolean isDefaultPayMethod()
  {
    return defaultPayMethod;
  }

  public void setDefaultPayMethod(boolean defaultPayMethod)
  {
    this.defaultPayMethod = defaultPayMethod;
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
    final StringBuilder sb = new StringBuilder("CardDetails{");
    sb.append("ppCustomerId='").append(ppCustomerId).append('\'');
    sb.append(", ppPaymentMethodId='").append(ppPaymentMethodId).append('\'');
    sb.append(", brand='").append(brand).append('\'');
    sb.append(", cardNumber='").append(cardNumber).append('\'');
    sb.append(", cardHolderName='").append(cardHolderName).append('\'');
    sb.append(", expMonth=").append(expMonth);
    sb.append(", expYear=").append(expYear);
    sb.append(", defaultPayMethod=").append(defaultPayMethod);
    sb.append(", makeItDefault=").append(makeItDefault);
    sb.append('}');
    return sb.toString();
  }
}
