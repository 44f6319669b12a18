/*
 * Wraps the list under the JSON member "items". The list is null, not empty, when the response has
 * no such member, and the set and clone overrides only narrow their return type.
 */
package com.velvatra.superexplorer2.backend.seApi.model;

/**
 * JSON model of the SeApi backend: the colour schemes offered for download.
 */
public final class ColorSchemeCollection extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private java.util.List<ColorScheme> items;

  public java.util.List<ColorScheme> getItems() {
    return items;
  }

  public ColorSchemeCollection setItems(java.util.List<ColorScheme> items) {
    this.items = items;
    return this;
  }

  @Override
  public ColorSchemeCollection set(String fieldName, Object value) {
    return (ColorSchemeCollection) super.set(fieldName, value);
  }

  @Override
  public ColorSchemeCollection clone() {
    return (ColorSchemeCollection) super.clone();
  }
}
