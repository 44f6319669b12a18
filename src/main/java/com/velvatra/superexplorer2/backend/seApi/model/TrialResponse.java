/*
 * Maps the trial answer. SELicenseManager.refresh stores timeLeft as trial_left only when active
 * is Boolean.TRUE. A missing timeLeft, an inactive trial or a negative value all become 0; for
 * example, active true with timeLeft -5 stores 0.
 */
package com.velvatra.superexplorer2.backend.seApi.model;

/**
 * JSON model of the SeApi backend: trial (or sale) period of a device; timeLeft in milliseconds.
 */
public final class TrialResponse extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private java.lang.Boolean active;

  /**
   * Carried as a JSON string and parsed into the Long, which is null when the member is missing.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private java.lang.Long timeLeft;

  public java.lang.Boolean getActive() {
    return active;
  }

  public TrialResponse setActive(java.lang.Boolean active) {
    this.active = active;
    return this;
  }

  public java.lang.Long getTimeLeft() {
    return timeLeft;
  }

  public TrialResponse setTimeLeft(java.lang.Long timeLeft) {
    this.timeLeft = timeLeft;
    return this;
  }

  @Override
  public TrialResponse set(String fieldName, Object value) {
    return (TrialResponse) super.set(fieldName, value);
  }

  @Override
  public TrialResponse clone() {
    return (TrialResponse) super.clone();
  }
}
