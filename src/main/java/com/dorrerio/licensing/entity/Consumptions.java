/*
 * Holds one metered usage record for an account, project, service and parameter, as a JPA entity
 * that Jackson also reads and writes as JSON. The seven-argument constructor fills the names,
 * usage, feed end time and duration. Every other field is filled through setters, including feed
 * start time, timestamps, aggregation type and stream and slot ids. Bean Validation constraints on
 * the fields limit the four names to 2–256 characters, usage to zero or more, and feed times and
 * duration to at least 1; they are checked only when a validator runs on the object. processed is
 * stored but kept out of JSON, while aggregatedConsumption appears in JSON but is never stored.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.enums.HourlyAggregationTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * NON_NULL drops only null references (Strings and the enum) from JSON output; primitive fields
 * are always written, so an unsaved record serializes with consumptionId 0 and zero timestamps.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class Consumptions {


    /**
     * The id is a primitive, so it reads 0 until the provider assigns one on persist; AUTO leaves
     * the choice of generation strategy to the JPA provider.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long consumptionId;
    @NotNull(message = "Account Name type must not be null.")
    @Size(min = 2, max = 256, message = "The Account Name must be between {min} and {max}")
    private String accountName;
    @NotNull(message = "Project Name type must not be null.")
    @Size(min = 2, max = 256, message = "Project Name must be between {min} and {max}")
    private String projectName;
    @JsonIgnore
    private int processed;
    /**
     * Stored as a double although the constructor takes a long: new Consumptions("ab", "cd", 5,
     * ...) stores 5.0, and fractional usage can only come in through setUsage or JSON.
     */
    @Min(message = "Usage must not be less than 0", value = 0)
    private double usage;
    @NotNull(message = "Service Name must not be null.")
    @Size(min = 2, max = 256, message = "Service Name must be between {min} and {max}")
    private String serviceName;
    @NotNull(message = "Parameter must not be null.")
    @Size(min = 2, max = 256, message = "Parameter must be between {min} and {max}")
    private String parameter;
    /**
     * The constructor sets neither creationTime nor lastUpdatedTime, and no code here fills them
     * in, so both stay 0 unless a caller uses the setters.
     */
    private long creationTime;
    private long lastUpdatedTime;
    @Min(message = "feedStartTime (UTC) must be equals and greater than 1",value = 1)
    private long feedStartTime;
    @Min(message = "feedEndTime (UTC) must be equals and greater than 1",value = 1)
    private long feedEndTime;
    private String operationType;
    private HourlyAggregationTypeEnum hourlyAggregationTypeEnum;
    /**
     * Starts as true for instances built by either constructor, and for JSON input that omits the
     * field.
     */
    private boolean validFeed=true;
    /**
     * The length of 10000 sizes the generated schema column for tags; it is not a validation rule,
     * so longer values are only rejected by the database, if at all.
     */
    @Column(length = 10000)
    private String tags;
    @Min(message = "Duration must be equals and greater than 1",value = 1)
    private long duration;
    @Transient
    private long aggregatedConsumption;
    /**
     * sourceIp, streamId and slotId are plain persisted columns with no constraints and are set
     * only through their setters.
     */
    private String sourceIp;
    private long streamId;
    private int slotId;

    public Consumptions() {
    }

    /**
     * Parameter constraints here take effect only when constructor parameters are checked by
     * executable validation; a plain new call checks nothing and just copies the seven values into
     * the matching fields.
     */
    public Consumptions(
            @NotNull(message = "Account Name type must not be null.")
            @Size(min = 2, max = 256, message = "The Account Name must be between {min} and {max}") String accountName,
            @NotNull(message = "Project Name type must not be null.")
            @Size(min = 2, max = 256, message = "Project Name must be between {min} and {max}") String projectName,
            @Min(message = "Usage must not be negative", value = 0) long usage,
            @NotNull(message = "Service Name must not be null.")
            @Size(min = 2, max = 256, message = "Service Name must be between {min} and {max}") String serviceName,
            @NotNull(message = "Parameter must not be null.")
            @Size(min = 2, max = 256, message = "Parameter must be between {min} and {max}") String parameter,
            @NotNull(message = "feedEndTime (UTC) must not be null.")
            @Min(message = "feedEndTime (UTC) must be equals and greater than 1", value = 1) long feedEndTime,
            @Min(message = "Duration must be equals and greater than 1", value = 1)@NotNull
            long duration) {
        this.accountName = accountName;
        this.projectName = projectName;
        this.usage = usage;
        this.serviceName = serviceName;
        this.parameter = parameter;
        this.feedEndTime = feedEndTime;
        this.duration = duration;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public HourlyAggregationTypeEnum getHourlyAggregationTypeEnum() {
        return hourlyAggregationTypeEnum;
    }

    public void setHourlyAggregationTypeEnum(HourlyAggregationTypeEnum hourlyAggregationTypeEnum) {
        this.hourlyAggregationTypeEnum = hourlyAggregationTypeEnum;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public long getFeedStartTime() {
        return feedStartTime;
    }

    public void setFeedStartTime(long feedStartTime) {
        this.feedStartTime = feedStartTime;
    }

    public long getFeedEndTime() {
        return feedEndTime;
    }

    public void setFeedEndTime(long feedEndTime) {
        this.feedEndTime = feedEndTime;
    }

    public boolean isValidFeed() {
        return validFeed;
    }

    public void setValidFeed(boolean validFeed) {
        this.validFeed = validFeed;
    }

    public long getConsumptionId() {
        return consumptionId;
    }

    public void setConsumptionId(long consumptionId) {
        this.consumptionId = consumptionId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public int getProcessed() {
        return processed;
    }

    public void setProcessed(int processed) {
        this.processed = processed;
    }

    public double getUsage() {
        return usage;
    }

    public void setUsage(double usage) {
        this.usage = usage;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getAggregatedConsumption() {
        return aggregatedConsumption;
    }

    public void setAggregatedConsumption(long aggregatedConsumption) {
        this.aggregatedConsumption = aggregatedConsumption;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public long getStreamId() {
        return streamId;
    }

    public void setStreamId(long streamId) {
        this.streamId = streamId;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    @Override
    public String toString() {
        // Prints every field, including processed and aggregatedConsumption, which JSON output and
        // the table respectively leave out, so log lines can show values that a client or the
        // database never sees.
        final StringBuilder sb = new StringBuilder("Consumptions{");
        sb.append("consumptionId=").append(consumptionId);
        sb.append(", accountName='").append(accountName).append('\'');
        sb.append(", projectName='").append(projectName).append('\'');
        sb.append(", processed=").append(processed);
        sb.append(", usage=").append(usage);
        sb.append(", serviceName='").append(serviceName).append('\'');
        sb.append(", parameter='").append(parameter).append('\'');
        sb.append(", creationTime=").append(creationTime);
        sb.append(", lastUpdatedTime=").append(lastUpdatedTime);
        sb.append(", feedStartTime=").append(feedStartTime);
        sb.append(", feedEndTime=").append(feedEndTime);
        sb.append(", operationType='").append(operationType).append('\'');
        sb.append(", hourlyAggregationTypeEnum=").append(hourlyAggregationTypeEnum);
        sb.append(", validFeed=").append(validFeed);
        sb.append(", tags='").append(tags).append('\'');
        sb.append(", duration=").append(duration);
        sb.append(", aggregatedConsumption=").append(aggregatedConsumption);
        sb.append(", sourceIp='").append(sourceIp).append('\'');
        sb.append(", streamId=").append(streamId);
        sb.append(", slotId=").append(slotId);
        sb.append('}');
        return sb.toString();
    }
}
