/*
 * Maps the licence answer for one component. SELicenseManager counts it as a licence only when
 * licensed is Boolean.TRUE, so null and false both mean not licensed.
 */
package com.velvatra.superexplorer2.backend.seApi.model;

/**
 * JSON model of the SeApi backend: licence state of a component for a device.
 */
public final class LicenseResponse extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private java.lang.String componentId;

  /**
   * A boxed Boolean that is null when the member is missing, which is why callers compare it with
   * Boolean.TRUE instead of unboxing it.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean licensed;

  public java.lang.String getComponentId() {
    return componentId;
  }

  public LicenseResponse setComponentId(java.lang.String componentId) {
    this.componentId = componentId;
    return this;
  }

  public java.lang.Boolean getLicensed() {
    return licensed;
  }

  public LicenseResponse setLicensed(java.lang.Boolean licensed) {
    this.licensed = licensed;
    return this;
  }

  @Override
  public LicenseResponse set(String fieldName, Object value) {
    return (LicenseResponse) super.set(fieldName, value);
  }

  @Override
  public LicenseResponse clone() {
    return (LicenseResponse) super.clone();
  }
}
