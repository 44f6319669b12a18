/*
 * Holds one colour scheme as the google-http-client JSON parser fills it. Each @Key field is
 * matched to the JSON member of the same name, and members without a field stay in the GenericJson
 * map. Setters return the object, so a scheme can be built in one chained expression.
 */
package com.velvatra.superexplorer2.backend.seApi.model;

/**
 * JSON model of the SeApi backend: a colour scheme offered for download; colours are "#rrggbb".
 */
public final class ColorScheme extends com.google.api.client.json.GenericJson {

  /**
   * Each field is null when its member is missing from the response, so readers must check before
   * unboxing or parsing a colour.
   */
  @com.google.api.client.util.Key
  private java.lang.String id;

  @com.google.api.client.util.Key
  private java.lang.String name;

  @com.google.api.client.util.Key
  private java.lang.String colorPrimary;

  @com.google.api.client.util.Key
  private java.lang.String colorAccent;

  @com.google.api.client.util.Key
  private java.lang.String backgroundLight;

  @com.google.api.client.util.Key
  private java.lang.String backgroundDark;

  @com.google.api.client.util.Key
  private java.lang.Integer state;

  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private java.lang.Long timestamp;

  public java.lang.String getId() {
    return id;
  }

  public ColorScheme setId(java.lang.String id) {
    this.id = id;
    return this;
  }

  public java.lang.String getName() {
    return name;
  }

  public ColorScheme setName(java.lang.String name) {
    this.name = name;
    return this;
  }

  public java.lang.String getColorPrimary() {
    return colorPrimary;
  }

  public ColorScheme setColorPrimary(java.lang.String colorPrimary) {
    this.colorPrimary = colorPrimary;
    return this;
  }

  public java.lang.String getColorAccent() {
    return colorAccent;
  }

  public ColorScheme setColorAccent(java.lang.String colorAccent) {
    this.colorAccent = colorAccent;
    return this;
  }

  public java.lang.String getBackgroundLight() {
    return backgroundLight;
  }

  public ColorScheme setBackgroundLight(java.lang.String backgroundLight) {
    this.backgroundLight = backgroundLight;
    return this;
  }

  public java.lang.String getBackgroundDark() {
    return backgroundDark;
  }

  public ColorScheme setBackgroundDark(java.lang.String backgroundDark) {
    this.backgroundDark = backgroundDark;
    return this;
  }

  public java.lang.Integer getState() {
    return state;
  }

  public ColorScheme setState(java.lang.Integer state) {
    this.state = state;
    return this;
  }

  public java.lang.Long getTimestamp() {
    return timestamp;
  }

  public ColorScheme setTimestamp(java.lang.Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  @Override
  public ColorScheme set(String fieldName, Object value) {
    return (ColorScheme) super.set(fieldName, value);
  }

  /**
   * Narrows the return type, so callers get a ColorScheme without a cast.
   */
  @Override
  public ColorScheme clone() {
    return (ColorScheme) super.clone();
  }
}
