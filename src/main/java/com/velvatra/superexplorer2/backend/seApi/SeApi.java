package com.velvatra.superexplorer2.backend.seApi;

/**
 * Service definition for SeApi (v1).
 */
public class SeApi extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  // Fails early when the google-api-client on the classpath is too old.
  static {
    // The major version must be exactly 1, so a 2.x client also fails here. For example, 1.14
    // throws IllegalStateException when the class loads.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.22.0 of the seApi library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * @param builder builder
   */
  SeApi(Builder builder) {
    // Instances come only from Builder.build(), which passes the root URL, service path and
    // initializer.
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    // Runs for every request that a factory method creates, before the request is returned to the
    // caller.
    super.initialize(httpClientRequest);
  }

  /**
   * Create a request for the method "checkLicense".
   *
   * This request holds the parameters needed by the seApi server.  After setting any optional
   * parameters, call the {@link CheckLicense#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public CheckLicense checkLicense(java.lang.String deviceId, java.lang.String componentId) throws java.io.IOException {
    CheckLicense result = new CheckLicense(deviceId, componentId);
    // Each request is initialized before the caller sets optional parameters or calls execute.
    initialize(result);
    return result;
  }

  /**
   * POST to checkLicense/{deviceId}/{componentId}, returning a LicenseResponse.
   */
  public class CheckLicense extends SeApiRequest<com.velvatra.superexplorer2.backend.seApi.model.LicenseResponse> {

    private static final String REST_PATH = "checkLicense/{deviceId}/{componentId}";

    /**
     * Create a request for the method "checkLicense".
     */
    protected CheckLicense(java.lang.String deviceId, java.lang.String componentId) {
      // Null content means the request has no body; both values are sent only in the path.
      super(SeApi.this, "POST", REST_PATH, null, com.velvatra.superexplorer2.backend.seApi.model.LicenseResponse.class);
      // A null argument throws NullPointerException here, before any network call.
      this.deviceId = com.google.api.client.util.Preconditions.checkNotNull(deviceId, "Required parameter deviceId must be specified.");
      this.componentId = com.google.api.client.util.Preconditions.checkNotNull(componentId, "Required parameter componentId must be specified.");
    }

    @Override
    public CheckLicense set(String parameterName, Object value) {
      // Only narrows the return type, so chained set calls stay typed as CheckLicense.
      return (CheckLicense) super.set(parameterName, value);
    }

    @com.google.api.client.util.Key
    private java.lang.String deviceId;

    @com.google.api.client.util.Key
    private java.lang.String componentId;

  }

  /**
   * Create a request for the method "checkSale".
   *
   * This request holds the parameters needed by the seApi server.  After setting any optional
   * parameters, call the {@link CheckSale#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public CheckSale checkSale() throws java.io.IOException {
    CheckSale result = new CheckSale();
    initialize(result);
    return result;
  }

  /**
   * Takes no parameters and returns the same TrialResponse type as checkTrial.
   */
  public class CheckSale extends SeApiRequest<com.velvatra.superexplorer2.backend.seApi.model.TrialResponse> {

    private static final String REST_PATH = "checkSale";

    /**
     * Create a request for the method "checkSale".
     */
    protected CheckSale() {
      super(SeApi.this, "POST", REST_PATH, null, com.velvatra.superexplorer2.backend.seApi.model.TrialResponse.class);
    }

    @Override
    public CheckSale set(String parameterName, Object value) {
      return (CheckSale) super.set(parameterName, value);
    }

  }

  /**
   * Create a request for the method "checkTrial".
   *
   * This request holds the parameters needed by the seApi server.  After setting any optional
   * parameters, call the {@link CheckTrial#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public CheckTrial checkTrial(java.lang.String deviceId) throws java.io.IOException {
    CheckTrial result = new CheckTrial(deviceId);
    initialize(result);
    return result;
  }

  public class CheckTrial extends SeApiRequest<com.velvatra.superexplorer2.backend.seApi.model.TrialResponse> {

    private static final String REST_PATH = "checkTrial/{deviceId}";

    /**
     * Create a request for the method "checkTrial".
     */
    protected CheckTrial(java.lang.String deviceId) {
      super(SeApi.this, "POST", REST_PATH, null, com.velvatra.superexplorer2.backend.seApi.model.TrialResponse.class);
      this.deviceId = com.google.api.client.util.Preconditions.checkNotNull(deviceId, "Required parameter deviceId must be specified.");
    }

    @Override
    public CheckTrial set(String parameterName, Object value) {
      return (CheckTrial) super.set(parameterName, value);
    }

    @com.google.api.client.util.Key
    private java.lang.String deviceId;

  }

  /**
   * Create a request for the method "getColorSchemes".
   *
   * This request holds the parameters needed by the seApi server.  After setting any optional
   * parameters, call the {@link GetColorSchemes#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetColorSchemes getColorSchemes() throws java.io.IOException {
    GetColorSchemes result = new GetColorSchemes();
    initialize(result);
    return result;
  }

  public class GetColorSchemes extends SeApiRequest<com.velvatra.superexplorer2.backend.seApi.model.ColorSchemeCollection> {

    private static final String REST_PATH = "colorschemecollection";

    /**
     * Create a request for the method "getColorSchemes".
     */
    protected GetColorSchemes() {
      // The only GET requests are this one and getColorSchemesVersion; all the others are POST.
      super(SeApi.this, "GET", REST_PATH, null, com.velvatra.superexplorer2.backend.seApi.model.ColorSchemeCollection.class);
    }

    @Override
    public GetColorSchemes set(String parameterName, Object value) {
      return (GetColorSchemes) super.set(parameterName, value);
    }

  }

  /**
   * Create a request for the method "getColorSchemesVersion".
   *
   * This request holds the parameters needed by the seApi server.  After setting any optional
   * parameters, call the {@link GetColorSchemesVersion#execute()} method to invoke the remote
   * operation.
   *
   * @return the request
   */
  public GetColorSchemesVersion getColorSchemesVersion() throws java.io.IOException {
    GetColorSchemesVersion result = new GetColorSchemesVersion();
    initialize(result);
    return result;
  }

  public class GetColorSchemesVersion extends SeApiRequest<com.velvatra.superexplorer2.backend.seApi.model.Version> {

    /**
     * Resolved against the root URL and the service path "seApi/v1/", so the call goes to
     * seApi/v1/version under the root.
     */
    private static final String REST_PATH = "version";

    /**
     * Create a request for the method "getColorSchemesVersion".
     */
    protected GetColorSchemesVersion() {
      super(SeApi.this, "GET", REST_PATH, null, com.velvatra.superexplorer2.backend.seApi.model.Version.class);
    }

    @Override
    public GetColorSchemesVersion set(String parameterName, Object value) {
      return (GetColorSchemesVersion) super.set(parameterName, value);
    }

  }

  /**
   * Create a request for the method "redeemCode".
   *
   * This request holds the parameters needed by the seApi server.  After setting any optional
   * parameters, call the {@link RedeemCode#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public RedeemCode redeemCode(java.lang.String deviceId, java.lang.String code) throws java.io.IOException {
    RedeemCode result = new RedeemCode(deviceId, code);
    initialize(result);
    return result;
  }

  public class RedeemCode extends SeApiRequest<com.velvatra.superexplorer2.backend.seApi.model.RedeemStatus> {

    /**
     * The code is sent as a path segment next to the device id, and both must be non-null.
     */
    private static final String REST_PATH = "redeemCode/{deviceId}/{code}";

    /**
     * Create a request for the method "redeemCode".
     */
    protected RedeemCode(java.lang.String deviceId, java.lang.String code) {
      super(SeApi.this, "POST", REST_PATH, null, com.velvatra.superexplorer2.backend.seApi.model.RedeemStatus.class);
      this.deviceId = com.google.api.client.util.Preconditions.checkNotNull(deviceId, "Required parameter deviceId must be specified.");
      this.code = com.google.api.client.util.Preconditions.checkNotNull(code, "Required parameter code must be specified.");
    }

    @Override
    public RedeemCode set(String parameterName, Object value) {
      return (RedeemCode) super.set(parameterName, value);
    }

    @com.google.api.client.util.Key
    private java.lang.String deviceId;

    @com.google.api.client.util.Key
    private java.lang.String code;

  }

  /**
   * Builder for {@link SeApi}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // The final false turns off the legacy data wrapper, so responses are parsed as plain JSON
      // objects.
      super(
          transport,
          jsonFactory,
          "https://app-backend.example/_ah/api/",
          "seApi/v1/",
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link SeApi}. */
    @Override
    public SeApi build() {
      return new SeApi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Replaces the root URL given in the constructor and returns this Builder so chained calls
      // keep its type.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

  }
}
