/*
 * Maps the single version number of the colour scheme collection. The member may be missing, which
 * leaves the Long null.
 */
package com.velvatra.superexplorer2.backend.seApi.model;

/**
 * JSON model of the SeApi backend: version of the colour scheme collection.
 */
public final class Version extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private java.lang.Long version;

  public java.lang.Long getVersion() {
    return version;
  }

  public Version setVersion(java.lang.Long version) {
    this.version = version;
    return this;
  }

  @Override
  public Version set(String fieldName, Object value) {
    return (Version) super.set(fieldName, value);
  }

  @Override
  public Version clone() {
    return (Version) super.clone();
  }
}
