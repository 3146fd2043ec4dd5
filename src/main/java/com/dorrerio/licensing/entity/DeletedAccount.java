/*
 * Records a removed account and project, with an optional customer id, a reason and a timestamp,
 * as a JPA entity. The database identity column supplies the id on insert, so it is null before
 * the first save. Only the two names must be non-empty when validated; the other fields accept
 * null.
 */
package com.dorrerio.licensing.entity;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotEmpty;

/**
 * The id is a boxed Long rather than a primitive, so null, not 0, marks an entity that has not
 * been saved yet.
 */
@Entity
public class DeletedAccount {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotEmpty(message = "saasAccountName is required.")
    private String saasAccountName;

    @NotEmpty(message = "saasProjectName is required.")
    private String saasProjectName;

    private String ppCustomerId;

    private String reason;

    /**
     * The column is explicitly named date and generated with SQL type DATE, while the Java side
     * holds a full LocalDateTime.
     */
    @Column(name = "date", columnDefinition = "DATE")
    private LocalDateTime date;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotEmpty(message = "saasAccountName is required.")
    public String getSaasAccountName() {
        return saasAccountName;
    }

    public void setSaasAccountName(@NotEmpty(message = "saasAccountName is required.") String saasAccountName) {
        this.saasAccountName = saasAccountName;
    }

    @NotEmpty(message = "saasProjectName is required.")
    public String getSaasProjectName() {
        return saasProjectName;
    }

    public void setSaasProjectName(@NotEmpty(message = "saasProjectName is required.") String saasProjectName) {
        this.saasProjectName = saasProjectName;
    }

    public String getPpCustomerId() {
        return ppCustomerId;
    }

    public void setPpCustomerId(String ppCustomerId) {
        this.ppCustomerId = ppCustomerId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // The label printed is DeletedAccountInfo, not the class name, which matters when
        // searching logs for these entries.
        return "DeletedAccountInfo{" + "id=" + id + ", saasAccountName='" + saasAccountName + '\''
                + ", saasProjectName='" + saasProjectName + '\'' + ", ppCustomerId='" + ppCustomerId + '\''
                + ", reason='" + reason + '\'' + ", date=" + date + '}';
    }


}
