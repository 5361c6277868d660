/*
 * Sends GET requests for JSON arrays or objects through a Volley queue backed by OkHttpStack, and
 * reports each outcome to a caller's callback. Each public request first checks connectivity. When
 * offline it calls onNoConnection and enqueues nothing. Otherwise it builds a request whose
 * success listener forwards the parsed JSON, and whose error listener from createErrorListener
 * logs the failure and passes the response body text to onError. addRequest gives every request
 * the same retry policy and turns caching off, and the queue is created on the first request and
 * kept for the life of the instance.
 */
package com.quadatec.futurehistory.data2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quadatec.futurehistory.support.RequestHeaders;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * 20 seconds in milliseconds, i.e. 20000, used as the first per-attempt timeout of the retry
	 * policy.
	 */
	private static final long REQUEST_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS);
	private static final String LOG_TAG = ApiClient.class.getSimpleName();
	private RequestQueue requestQueue;
	protected final Context context;

	public interface RequestCallback {
		void onNoConnection();

		void onError(String message);
	}

	public interface JsonObjectCallback extends RequestCallback {
		void onResponse(JSONObject response);
	}

	public interface JsonArrayCallback extends RequestCallback {
		void onResponse(JSONArray response);
	}

	public ApiClient(Context context) {
		this.context = context;
	}


	private Response.ErrorListener createErrorListener(RequestCallback callback, String url) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logMessage("FAILED request to " + url);

				if (error.networkResponse != null) {
					logMessage("Error code: " + error.networkResponse.statusCode);
				}

				// A network error such as a timeout has no networkResponse, so both the 403 check
				// and parseErrorBody guard against null.
				NetworkResponse response = error.networkResponse;

				// If the error is an auth error or status code is 403 - Forbidden
				if (error instanceof AuthFailureError || (response != null && response.statusCode == HttpURLConnection.HTTP_FORBIDDEN)) {
					Log.e(ApiClient.LOG_TAG, "AUTH ERROR 403");
				}

				if (callback != null) {
					callback.onError(parseErrorBody(error));
				}
			}
		};
	}

	/**
	 * Built on first use rather than in the constructor, so an ApiClient that never sends a
	 * request never creates a queue; later calls reuse the same queue.
	 */
	private RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			Interceptor interceptor = null;
			requestQueue = Volley.newRequestQueue(context, new OkHttpStack(interceptor));
		}
		return requestQueue;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Should never be null, but double checking just in case
		if (cm == null) {
			return false;
		}

		// No active network, or one that is not yet connected, both count as offline.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Turns the raw bytes of an error response into a String using the platform default charset;
	 * returns an empty string when the error carried no response or no body, so onError never
	 * receives null.
	 */
	private String parseErrorBody(VolleyError error) {
		// Retrieve response body
		NetworkResponse response = error.networkResponse;

		if (response == null || response.data == null) {
			return "";
		}

		return response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST ? new String(response.data) : new String(response.data);
	}

	private void addRequest(Request request) {
		// Volley's DefaultRetryPolicy allows two retries after the first try, three attempts in
		// all, and with a 1.0 multiplier the timeout grows on each retry: 20000, then 40000, then
		// 80000 ms. OkHttpStack reads that current timeout for connect, read and write.
		request.setRetryPolicy(new DefaultRetryPolicy((int) REQUEST_TIMEOUT_MS, 2, 1.0f));
		request.setShouldCache(false);
		getRequestQueue().add(request);
	}

	public void requestJsonArray(final String url, final JsonArrayCallback callback) {
		logMessage("Array Request to: " + url);
		if (!isNetworkAvailable()) {
			if (callback != null) {
				callback.onNoConnection();
			}
			return;
		}
		Response.Listener<JSONArray> responseListener = response -> {
			logMessage("SUCCESSFUL request to " + url);
			if (callback != null) {
				callback.onResponse(response);
			}
		};

		addRequest(new JsonArrayRequest(url, responseListener, createErrorListener(callback, url)) {
			@Override
			public Map<String, String> getHeaders() {
				return RequestHeaders.emptyHeaders();
			}
		});
	}

	public void requestJsonObject(final String url, final JsonObjectCallback callback) {
		logMessage("Object Request to: " + url);
		if (!isNetworkAvailable()) {
			if (callback != null) {
				callback.onNoConnection();
			}
			return;
		}
		Response.Listener<JSONObject> responseListener = response -> {
			logMessage("SUCCESSFUL request to " + url);
			if (callback != null) {
				callback.onResponse(response);
			}
		};
		// A null request body makes JsonObjectRequest a GET, which OkHttpStack maps to
		// builder.get().
		addRequest(new JsonObjectRequest(url, null, responseListener, createErrorListener(callback, url)) {
			@Override
			public Map<String, String> getHeaders() {
				return RequestHeaders.emptyHeaders();
			}
		});
	}

	private void logMessage(String message) {
	}

}
