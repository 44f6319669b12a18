package com.velvatra.superexplorer2.backend.seApi;

/**
 * Base of the SeApi requests: a JSON request of the SeApi client.
 *
 * @param <T> type of the response
 */
public abstract class SeApiRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client SeApi client
   * @param method HTTP method
   * @param uriTemplate URI template relative to the service path
   * @param content request body or null
   * @param responseClass response class to parse into
   */
  public SeApiRequest(SeApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public final SeApi getAbstractGoogleClient() {
    return (SeApi) super.getAbstractGoogleClient();
  }

  @Override
  public SeApiRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (SeApiRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public SeApiRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (SeApiRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public SeApiRequest<T> set(String parameterName, Object value) {
    return (SeApiRequest<T>) super.set(parameterName, value);
  }
}
