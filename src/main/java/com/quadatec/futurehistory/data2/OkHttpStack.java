/*
 * Lets Volley send its requests with OkHttp. executeRequest turns a Volley request into an OkHttp
 * request, runs it synchronously on the calling thread, and wraps the status, headers and body
 * stream into Volley's HttpResponse. A new OkHttpClient is built for each call, so its connect,
 * read and write timeouts match that request's current timeout, and the optional interceptor is
 * attached to each such client. setConnectionParametersForRequest chooses the HTTP method and body
 * from Volley's method constant.
 */
package com.quadatec.futurehistory.data2;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request.Builder;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HTTP stack that performs requests with OkHttp.
 */
public class OkHttpStack extends BaseHttpStack {

	private final Interceptor interceptor;

	/**
	 * Create an OkHttpStack which adds the specified {@code interceptor}, if not null,
	 * as a network interceptor to the client of every request.
	 *
	 * @param interceptor an OkHttp interceptor, or null.
	 */
	public OkHttpStack(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	/**
	 * Returns null when the Volley request has no body; otherwise it wraps the bytes with the
	 * content type that the request reports.
	 */
	private static RequestBody buildRequestBody(Request r) throws AuthFailureError {
		byte[] body = r.getBody();
		if (body == null) {
			return null;
		}
		return RequestBody.create(MediaType.parse(r.getBodyContentType()), body);
	}

	@Override
	public HttpResponse executeRequest(Request<?> volleyRequest,
									   Map<String, String> additionalHeaders)
		throws IOException, AuthFailureError {
		OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();

		// The timeout comes from the request's retry policy, so on a retry each of the three
		// limits uses the grown value.
		long timeoutMs = volleyRequest.getTimeoutMs();
		okClientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		okClientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		okClientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

		Builder okHttpRequestBuilder = new Builder();
		okHttpRequestBuilder.url(volleyRequest.getUrl());

		Map<String, String> headers = volleyRequest.getHeaders();
		// The request's own headers are added first, then the additional headers that Volley
		// supplies; addHeader appends, so a name present in both is sent twice rather than
		// overwritten.
		for (String name : headers.keySet()) {
			okHttpRequestBuilder.addHeader(name, headers.get(name));
		}
		for (String name : additionalHeaders.keySet()) {
			okHttpRequestBuilder.addHeader(name, additionalHeaders.get(name));
		}

		setConnectionParametersForRequest(okHttpRequestBuilder, volleyRequest);

		if (interceptor != null) {
			okClientBuilder.addNetworkInterceptor(interceptor);
		}

		OkHttpClient okClient = okClientBuilder.build();
		okhttp3.Request okHttpRequest = okHttpRequestBuilder.build();
		Call okHttpCall = okClient.newCall(okHttpRequest);
		// Blocks until the response headers arrive; the body stream stays open and Volley reads it
		// later.
		Response okHttpResponse = okHttpCall.execute();

		int responseCode = okHttpResponse.code();

		ResponseBody responseBody = okHttpResponse.body();
		InputStream responseStream;
		if (responseBody == null) {
			responseStream = null;
		} else {
			responseStream = responseBody.byteStream();
		}
		int contentLength;
		if (responseBody == null) {
			contentLength = 0;
		} else {
			// OkHttp reports -1 when the length is unknown, and the int cast passes that value
			// through unchanged.
			contentLength = (int) responseBody.contentLength();
		}
		List<Header> responseHeaders = parseHeaders(okHttpResponse.headers());

		return new HttpResponse(responseCode, responseHeaders,
			contentLength, responseStream);
	}

	private List<Header> parseHeaders(Headers headers) {
		List<Header> headerList = new ArrayList<>();
		for (int i = 0, size = headers.size(); i < size; i++) {
			final String name = headers.name(i);
			final String value = headers.value(i);
			// Entries without a name are dropped.
			if (name != null) {
				headerList.add(new Header(name, value));
			}
		}
		return headerList;
	}

	private static void setConnectionParametersForRequest(Builder builder,
														  Request<?> request)
		throws AuthFailureError {
		switch (request.getMethod()) {
			// With no body the builder is left untouched, and an OkHttp request builder with no
			// method set sends a GET.
			case Request.Method.DEPRECATED_GET_OR_POST:
				// Ensure backwards compatibility.  Volley assumes a request with a null body is a GET.
				byte[] postBody = request.getBody();
				if (postBody != null) {
					builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody));
				}
				break;
			case Request.Method.GET:
				builder.get();
				break;
			case Request.Method.DELETE:
				builder.delete(buildRequestBody(request));
				break;
			case Request.Method.POST:
				builder.post(buildRequestBody(request));
				break;
			case Request.Method.PUT:
				builder.put(buildRequestBody(request));
				break;
			case Request.Method.HEAD:
				builder.head();
				break;
			case Request.Method.OPTIONS:
				builder.method("OPTIONS", null);
				break;
			case Request.Method.TRACE:
				builder.method("TRACE", null);
				break;
			case Request.Method.PATCH:
				builder.patch(buildRequestBody(request));
				break;
			default:
				// Any method constant not listed here fails fast instead of sending an unintended
				// method.
				throw new IllegalStateException("Unknown method type.");
		}
	}

}
