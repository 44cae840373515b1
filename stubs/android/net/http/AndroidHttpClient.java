/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android 15 no longer ships. It hands
 * every request on to Apache HttpClient 4.5.14, sending the given user agent. Responses come back
 * with their body read in full, so that the connection is free again even when a caller leaves a
 * body unread.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient(String userAgent) {
		super(new PoolingClientConnectionManager());
		HttpProtocolParams.setUserAgent(getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		CloseableHttpResponse response = super.execute(request);
		if (response.getEntity() != null) {
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}
}
