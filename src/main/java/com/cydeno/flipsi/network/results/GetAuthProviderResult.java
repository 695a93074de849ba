/*
 * Wraps one AuthProvider on top of BaseResult; there is no setter, so nothing in this class
 * assigns it.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.objects.AuthProvider;

public class GetAuthProviderResult extends BaseResult {
	private AuthProvider provider;

	public AuthProvider getProvider() {
		return provider;
	}

}
