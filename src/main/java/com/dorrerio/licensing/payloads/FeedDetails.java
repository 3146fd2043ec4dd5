/*
 * Takes in a feed of consumption records together with a secret key, tags, a source IP and a
 * stream id. The key alone identifies the sender: accountName and projectName are set from the
 * decoded key by whatever handles the feed. @Valid on consumptionDetails makes validation of a
 * feed walk into every item, so a violation in any item is reported against the feed.
 */
package com.dorrerio.licensing.payloads;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;
import java.util.Map;
import javax.validation.Valid;

/**
 * A consumption feed. The secret key is Base64("account$project"); accountName and projectName
 * are filled in from it. Each consumption item is validated with the feed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeedDetails {

  /**
   * For example, decoding the Base64 of "acme$web" gives account "acme" and project "web".
   */
  private String secretKey;

  private String accountName;

  private String projectName;

  @Valid
  private List<ConsumptionDetails> consumptionDetails;

  private Map<String, String> tags;

  private String sourceIp;

  /**
   * Reads 0 when the feed does not send it.
   */
  private long streamId;

  public String getSecretKey()
  {
    return secretKey;
  }

  public void setSecretKey(String secretKey)
  {
    this.secretKey = secretKey;
  }

  public String getAccountName()
  {
    return accountName;
  }

  public void setAccountName(String accountName)
  {
    this.accountName = accountName;
  }

  public String getProjectName()
  {
    return projectName;
  }

  public void setProjectName(String projectName)
  {
    this.projectName = projectName;
  }

  public List<ConsumptionDetails> getConsumptionDetails()
  {
    return consumptionDetails;
  }

  public void setConsumptionDetails(List<ConsumptionDetails> consumptionDetails)
  {
    this.consumptionDetails = consumptionDetails;
  }

  public Map<String, String> getTags()
  {
    return tags;
  }

  public void setTags(Map<String, String> tags)
  {
    this.tags = tags;
  }

  public String getSourceIp()
  {
    return sourceIp;
  }

  public void setSourceIp(String sourceIp)
  {
    this.sourceIp = sourceIp;
  }

  public long getStreamId()
  {
    return streamId;
  }

  public void setStreamId(long streamId)
  {
    this.streamId = streamId;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("FeedDetails{");
    // secretKey is left out, so printing a feed never shows it.
    sb.append("accountName='").append(accountName).append('\'');
    sb.append(", projectName='").append(projectName).append('\'');
    sb.append(", consumptionDetails=").append(consumptionDetails);
    sb.append(", tags=").append(tags);
    sb.append(", sourceIp='").append(sourceIp).append('\'');
    sb.append(", streamId=").append(streamId);
    sb.append('}');
    return sb.toString();
  }
}
