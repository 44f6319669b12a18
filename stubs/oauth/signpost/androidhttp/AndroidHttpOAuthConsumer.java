// Stand-in for signpost's android flavour, not the real one: the app's HttpClient is the relocated
// Apache one (ch.boye.httpclientandroidlib), so the commonshttp4 consumer signs its requests.
package oauth.signpost.androidhttp;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class AndroidHttpOAuthConsumer extends CommonsHttpOAuthConsumer {

	public AndroidHttpOAuthConsumer(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}
}
