// Stand-in for signpost's android flavour, not the real one: token requests go through the
// commonshttp4 provider on the given relocated HttpClient.
package oauth.signpost.androidhttp;

import ch.boye.httpclientandroidlib.client.HttpClient;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class AndroidHttpOAuthProvider extends CommonsHttpOAuthProvider {

	public AndroidHttpOAuthProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl,
			String authorizationWebsiteUrl, HttpClient httpClient) {
		super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl, httpClient);
	}
}
