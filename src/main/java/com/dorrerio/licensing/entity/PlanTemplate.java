/*
 * Persists only a plan id and serves it as JSON. The id is the whole row, so two templates with
 * the same planId are the same row.
 */
package com.dorrerio.licensing.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A plan that subscription templates name in their planIds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class PlanTemplate {

    /**
     * There is no generator, so the caller assigns the id.
     */
    @Id
    private long planId;

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PlanTemplate{");
        sb.append("planId=").append(planId);
        sb.append('}');
        return sb.toString();
    }
}
