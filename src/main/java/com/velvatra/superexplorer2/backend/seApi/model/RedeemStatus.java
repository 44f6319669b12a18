/*
 * Maps the outcome of redeeming a code, and every member is optional. SELicenseManager.redeemCode
 * stores the full licence only when successful is Boolean.TRUE and componentName equals
 * FULL_VERSION; either way it hands the whole object to its receiver.
 */
package com.velvatra.superexplorer2.backend.seApi.model;

/**
 * JSON model of the SeApi backend: outcome of redeeming a promo code; componentName names what was unlocked ("full_version").
 */
public final class RedeemStatus extends com.google.api.client.json.GenericJson {

  /**
   * Null when absent. SELicenseManager treats a null successful as a failed redeem.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean successful;

  @com.google.api.client.util.Key
  private java.lang.Boolean inUse;

  @com.google.api.client.util.Key
  private java.lang.Boolean outdated;

  /**
   * Compared with FULL_VERSION by exact string equality, so any difference in case or spacing
   * unlocks nothing.
   */
  @com.google.api.client.util.Key
  private java.lang.String componentName;

  public java.lang.Boolean getSuccessful() {
    return successful;
  }

  public RedeemStatus setSuccessful(java.lang.Boolean successful) {
    this.successful = successful;
    return this;
  }

  public java.lang.Boolean getInUse() {
    return inUse;
  }

  public RedeemStatus setInUse(java.lang.Boolean inUse) {
    this.inUse = inUse;
    return this;
  }

  public java.lang.Boolean getOutdated() {
    return outdated;
  }

  public RedeemStatus setOutdated(java.lang.Boolean outdated) {
    this.outdated = outdated;
    return this;
  }

  public java.lang.String getComponentName() {
    return componentName;
  }

  public RedeemStatus setComponentName(java.lang.String componentName) {
    this.componentName = componentName;
    return this;
  }

  /**
   * Narrows the return type for chained set calls.
   */
  @Override
  public RedeemStatus set(String fieldName, Object value) {
    return (RedeemStatus) super.set(fieldName, value);
  }

  @Override
  public RedeemStatus clone() {
    return (RedeemStatus) super.clone();
  }
}
