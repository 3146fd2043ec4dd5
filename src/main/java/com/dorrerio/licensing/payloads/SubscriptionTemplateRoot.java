/*
 * Top-level container grouping plan templates, subscription templates and country details into one
 * object. Its JavaBean accessors give it the property names plans, subscriptions and countries for
 * any bean-based mapper.
 */
package com.dorrerio.licensing.payloads;

import com.dorrerio.licensing.entity.PlanTemplate;
import com.dorrerio.licensing.entity.SubscriptionTemplate;

import java.util.List;

public class SubscriptionTemplateRoot
{
  /**
   * The fields are package-private, so other classes in this package can read them without the
   * accessors.
   */
  List<PlanTemplate> plans;
  List<SubscriptionTemplate> subscriptions;
  List<CountryDetails> countries;

  public List<PlanTemplate> getPlans()
  {
    return plans;
  }

  public void setPlans(List<PlanTemplate> plans)
  {
    this.plans = plans;
  }

  public List<SubscriptionTemplate> getSubscriptions()
  {
    return subscriptions;
  }

  public void setSubscriptions(List<SubscriptionTemplate> subscriptions)
  {
    this.subscriptions = subscriptions;
  }

  public List<CountryDetails> getCountries()
  {
    return countries;
  }

  public void setCountries(List<CountryDetails> countries)
  {
    this.countries = countries;
  }

  /**
   * Prints all three lists in full, so the output grows with every template and country held.
   */
  @Override
  public String toString()
  {
    return "SubscriptionTemplateRoot{" + "plans=" + plans + ", subscriptions=" + subscriptions + ", countries=" + countries + '}';
  }
}
