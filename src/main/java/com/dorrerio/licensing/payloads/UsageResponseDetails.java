/*
 * Four parallel series for usage reporting: usages, overUsages, costing and timestamps. The
 * constructor starts all four as empty ArrayLists, so the getters return non-null lists until a
 * setter replaces one, possibly with null. Nothing here keeps the lists the same length, so
 * callers that read index i across them must append to all four together.
 */
package com.dorrerio.licensing.payloads;

import java.util.ArrayList;
import java.util.List;

public class UsageResponseDetails
{
  private List<Double> usages;
  private List<Double> overUsages;
  private List<Double> costing;
  private List<Long> timestamps;

  public UsageResponseDetails()
  {
    usages = new ArrayList<>();
    overUsages = new ArrayList<>();
    costing = new ArrayList<>();
    timestamps = new ArrayList<>();
  }

  /**
   * Returns the held list itself, so appending through the getter changes this object.
   */
  public List<Double> getUsages()
  {
    return usages;
  }

  public void setUsages(List<Double> usages)
  {
    this.usages = usages;
  }

  public List<Double> getOverUsages()
  {
    return overUsages;
  }

  public void setOverUsages(List<Double> overUsages)
  {
    this.overUsages = overUsages;
  }

  public List<Double> getCosting()
  {
    return costing;
  }

  public void setCosting(List<Double> costing)
  {
    this.costing = costing;
  }

  public List<Long> getTimestamps()
  {
    return timestamps;
  }

  public void setTimestamps(List<Long> timestamps)
  {
    this.timestamps = timestamps;
  }
}
