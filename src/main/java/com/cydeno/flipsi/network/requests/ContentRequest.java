/*
 * Loads the product list, or buys one product, through the Retrofit FlipsApiInterface service,
 * authenticating with the session handle of the account stored for network 0. loadDataFromNetwork
 * hands off to loadContent, which turns a transport failure or an unsuccessful response into a
 * Content with code -1. A reply code of 1 makes loadContent call refreshSession, which
 * authenticates again by phone, stores the new session and waits for the store to finish, and then
 * loadContent runs again. The account and accountManager fields are set in loadContent and read by
 * refreshSession, so refreshSession depends on loadContent having run first.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApiInterface;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.utils.LogUtils;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import retrofit2.Response;

public class ContentRequest extends RetrofitSpiceRequest {

	private Context context;
	private AccountStorage accountManager;
	/**
	 * Zero selects the product list; any other value is the id of the product to purchase.
	 */
	private int productId;
	/**
	 * Set by loadContent and reused by refreshSession to read the phone number and write the new
	 * session.
	 */
	private Account account;

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return loadContent();
	}


	/**
	 * productId stays 0, so this request loads the product list.
	 */
	public ContentRequest(Context context) {
		super(Content.class, FlipsApiInterface.class);
		this.context = context;
	}

	public ContentRequest(int id, Context context) {
		super(Content.class, FlipsApiInterface.class);
		this.context = context;
		productId = id;
	}

	public Content loadContent() {
		Response<Content> contentRes;
		accountManager = AccountStorage.getInstance(context);

		LogUtils.log("ContentSpiceRequest loadDataFromNetwork1");

		// Query parameters for the call: sessid is always sent, plus id for a purchase.
		Map<String, String> p = new TreeMap<>();

		// An account must be stored for network 0, because its session handle is read without a
		// null check.
		account = accountManager.getAccountByNetId(0);
		p.put("sessid", account.getSession_handle());

		try {
			if (productId == 0) {
				contentRes = ((FlipsApiInterface) getService()).getProducts(p).execute();
			} else {
				p.put("id", String.valueOf(productId));
				contentRes = ((FlipsApiInterface) getService()).purchaseProduct(p).execute();
			}
		} catch (IOException e) {
			// The IOException is not rethrown; it falls through to the code -1 result below.
			e.printStackTrace();
			contentRes = null;
		}

		Content content;
		if (contentRes != null && contentRes.isSuccessful()) {
			content = contentRes.body();
		} else {
			content = new Content();
			content.setCode(-1);
		}

		LogUtils.log("ContentSpiceRequest loadDataFromNetwork2 " + content.getCode());
		// Code 1 means the session has to be refreshed before retrying
		if (content.getCode() == 1) {
			int code = refreshSession();
			content.setCode(code);
			// The new call reads the session handle again from the account that refreshSession
			// updated, and its result replaces the current content.
			content = loadContent();
		} else {
			LogUtils.log("ContentSpiceRequest loadDataFromNetwork3 " + content.getCode());
		}
		return content;
	}

	protected int refreshSession() {
		LogUtils.log("ContentSpiceRequest refreshSession1 ");

		// authenticateSync returns the raw reply text, which is parsed as a JSON object that
		// carries a code field.
		String response = FlipsApi.getInstance(context).authenticateSync(account.getPhone());

		LogUtils.log("ContentSpiceRequest refreshSession2");
		JsonObject jobj = (JsonObject) new JsonParser().parse(response);

		int code = jobj.get("code").getAsInt();
		// Only code 0 with a sessid present updates the account. Any other code is returned
		// unchanged to the caller.
		switch (code) {
			case 0:
				if (jobj.has("sessid")) {
					account.setSession_handle(jobj.get("sessid").getAsString());
					// sess_expired_at arrives in seconds and is stored in milliseconds, so 1500
					// becomes 1500000.
					account.setExpires_in(jobj.get("sess_expired_at").getAsLong() * 1000L);
					// Wait until the updated account is stored
					final CountDownLatch latch = new CountDownLatch(1);
					accountManager.updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
						@Override
						public void onAccountUpdated(Account account) {
							latch.countDown();
						}
					});
					try {
						// Blocks the request thread until AccountStorage calls back, so the
						// account is stored before refreshSession returns. An interrupt only
						// prints a stack trace, and the method then goes on.
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			break;
			default:
			break;
		}
		LogUtils.log("ContentSpiceRequest refreshSession3 " + code);
		return code;
	}
}
