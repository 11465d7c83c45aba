/*
 * Carries the outcome of an authorization request, reading the session and account flags from
 * response headers rather than from a body.
 */
package com.ixvara.memento.client.results;

import java.util.Map;

public class AuthorizeResult extends MementoResultBase {
	private String _sessionId;
	private boolean _corporate;
	private boolean _catalogModerator;
	private String _username;
	private String _cloudFeatures;
	private boolean _corporateMember;

	public AuthorizeResult(int _responseCode) {
		super(_responseCode);
	}

	public AuthorizeResult() {
	}

	@Override
	public void setHeaders(Map<String, String> headers) {
		super.setHeaders(headers);
		// Fields are filled only for status 200; for any other code they stay null or false.
		if(getResponseCode() == 200){
			_sessionId = headers.get("session");
			// Each flag is true only when its header is present and is exactly the text "true";
			// "True" or "1" give false.
			_corporate = headers.get("corporate") != null && headers.get("corporate").equals("true");
			_catalogModerator = headers.get("catalog_moderator") != null && headers.get("catalog_moderator").equals("true");
			_corporateMember = headers.get("corporate_member") != null && headers.get("corporate_member").equals("true");
			_username = headers.get("username");
			_cloudFeatures = headers.get("features");
		}
	}

	public String getUsername() {
		return _username;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public boolean isCorporate() {
		return _corporate;
	}

	public String getCloudFeatures() {
		return _cloudFeatures;
	}

	public boolean isCatalogModerator() {
		return _catalogModerator;
	}

    public boolean isCorporateMember() {
        return _corporateMember;
    }

    @Override
	public String toString() {
		String str = super.toString();
		// The session id is appended only when one was read, for example the base text plus "
		// session abc".
		if(_sessionId != null){
			str += " session " +  _sessionId;
		}
		return str;
	}
}
