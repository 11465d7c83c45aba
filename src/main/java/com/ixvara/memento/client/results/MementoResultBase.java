/*
 * Collects what one command returns, filled by the command's execute in a fixed order: response
 * code, then headers, then the JSON body when present. Subclasses override setBody, calling this
 * one first, and may override haveResponseBody to skip bodies for some codes.
 */
package com.ixvara.memento.client.results;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of one server command: the HTTP response code, the response headers (names in lower
 * case) and, when the server sends one, the error code from the "error" key of the JSON body.
 */
public class MementoResultBase {
	private int _responseCode;
	/**
	 * Starts as an empty map, so getHeaders gives a map even when no response was read.
	 */
	private Map<String, String> _headers = new HashMap<>();
	private String _errorMessage;

	public MementoResultBase() {
	}

	/**
	 * Builds a result with a known code and no request.
	 */
	public MementoResultBase(int _responseCode) {
		this._responseCode = _responseCode;
	}

	public int getResponseCode() {
		return _responseCode;
	}

	public void setResponseCode(int responseCode) {
		_responseCode = responseCode;
	}

	public void setHeaders(Map<String, String> headers) {
		_headers = headers;
	}

	public Map<String, String> getHeaders() {
		return _headers;
	}

	/**
	 * Whether a JSON body with this response code is passed to setBody. By default every JSON body
	 * is, so error codes are read from failed responses too.
	 */
	public boolean haveResponseBody(int responseCode) {
		return true;
	}

	/**
	 * Reads the server error code. Subclasses call this first, then parse their own keys.
	 */
	public void setBody(JSONObject body) throws JSONException {
		// A missing "error" key and a JSON null both leave null. Any other value is kept as its
		// string form.
		_errorMessage = body.optString("error", null);
	}

	/**
	 * The error code the server sent, or null.
	 */
	public String getErrorMessage() {
		return _errorMessage;
	}

	@Override
	public String toString() {
		String str = "response code " + _responseCode;
		if (_errorMessage != null) {
			// For example, "response code 400 error model_not_equal".
			str += " error " + _errorMessage;
		}
		return str;
	}
}
