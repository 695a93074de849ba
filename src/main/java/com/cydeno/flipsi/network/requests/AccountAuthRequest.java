/*
 * Prepares "account.auth" calls answered as a Result, with three ways to fill the parameters: an
 * accId plus a session id, an accId plus a token and its expiry, or a map the caller builds.
 */
package com.cydeno.flipsi.network.requests;

import com.cydeno.flipsi.network.results.Result;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class AccountAuthRequest extends WebSRequest<Result> {

	public AccountAuthRequest(String accId, String sessid) {
		super(Result.class, "account.auth", buildSessionParams(accId, sessid));
	}

	/**
	 * The map goes to the base class as given, so the caller must put in every key the call needs,
	 * including accId.
	 */
	public AccountAuthRequest(Map<String, Object> params) {
		super(Result.class, "account.auth", params);
	}

	private static Map<String, Object> buildSessionParams(String accId, String sessid) {
		Map<String, Object> params = new HashMap<>();
		params.put("accId", accId);
		params.put("sessid", sessid);
		return params;
	}

	public AccountAuthRequest(String accId, String token, int expiresAt) {
		super(Result.class, "account.auth", buildTokenParams(accId, token, expiresAt));
	}

	/**
	 * expiresAt is an int, so the expiry value must fit in 32 bits; nothing here checks it.
	 */
	private static Map<String, Object> buildTokenParams(String accId, String token, int expiresAt) {
		Map<String, Object> params = new HashMap<>();
		params.put("accId", accId);
		params.put("token", token);
		params.put("expiresAt", expiresAt);
		return params;
	}

}
