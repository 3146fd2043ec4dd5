/*
 * Plain wrapper, not a JPA entity, that carries a list of AggregatedConsumption records; the list
 * stays null until it is set.
 */
package com.dorrerio.licensing.entity;

import java.util.List;

public class AggregateConsumptionsTemplate {

List<AggregatedConsumption> aggregatedConsumptions;

    public List<AggregatedConsumption> getAggregatedConsumptions() {
        return aggregatedConsumptions;
    }

    public void setAggregatedConsumptions(List<AggregatedConsumption> aggregatedConsumptions) {
        this.aggregatedConsumptions = aggregatedConsumptions;
    }
}
