/*
 * Usage report for one service parameter: identifiers, a usage amount, duration, timestamp,
 * threshold, slot and an optional status, with Bean Validation constraints on the inputs. It is
 * annotated as a Spring @Component, so component scanning of this package also registers it as a
 * bean. Null fields are omitted from JSON, but the primitive fields are always written.
 */
package com.dorrerio.licensing.payloads;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.stereotype.Component;

@Component
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsumptionDetails
{

  @NotNull(message="Service Name must not be null.")
  @Size(min=2, max=256, message = "Service Name must be between {min} and {max}")
  private String serviceId;
  
  @NotNull(message="Parameter must not be null.")
  @Size(min=2, max=256, message="Parameter must be between {min} and {max}")
  private String parameterId;

  /**
   * Zero is allowed, and any negative value such as -0.5 fails.
   */
  @Min(value = 0 , message ="Usage must not be negative")
  private double usage;
  /**
   * Accepts any value of 1 or more. A missing JSON value defaults to 0 and therefore fails.
   */
  @Min(value = 1 , message ="Duration must be equals and greater than 2")
  private long duration;
  /**
   * Also defaults to 0 when absent, so omitting it fails validation.
   */
  @Min(value = 1 , message ="LastUpdatedDate (UTC) must be equals and greater than 1")
  private long currentTimestamp;
  /**
   * threshold and slotId have no constraints and stay 0 when absent.
   */
  private long threshold;
  private int slotId;
  /**
   * Nested StatusDetails; it is left out of the JSON while null.
   */
  private StatusDetails status;

  public StatusDetails getStatus()
  {
    return status;
  }

  public void setStatus(StatusDetails status)
  {
    this.status = status;
  }

  public String getServiceId()
  {
    return serviceId;
  }

  public void setServiceId(String serviceId)
  {
    this.serviceId = serviceId;
  }

  public String getParameterId()
  {
    return parameterId;
  }

  public void setParameterId(String parameterId)
  {
    this.parameterId = parameterId;
  }

  public double getUsage()
  {
    return usage;
  }

  public void setUsage(double usage)
  {
    this.usage = usage;
  }

  public long getDuration()
  {
    return duration;
  }

  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  public long getThreshold()
  {
    return threshold;
  }

  public void setThreshold(long threshold)
  {
    this.threshold = threshold;
  }

  public long getCurrentTimestamp()
  {
    return currentTimestamp;
  }

  public void setCurrentTimestamp(long currentTimestamp)
  {
    this.currentTimestamp = currentTimestamp;
  }

  public int getSlotId()
  {
    return slotId;
  }

  public void setSlotId(int slotId)
  {
    this.slotId = slotId;
  }
}
