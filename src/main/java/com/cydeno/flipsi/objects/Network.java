/*
 * Drives login, logout and enable/disable for one social network account against the app's web
 * service. logIn asks the server to add an account under a random id. startLoginActivity then
 * reads the returned scheme and URL and opens either the web login activity or the VK app; the
 * host activity passes the result back through onActivityResult. loginSuccess then chains
 * AccountAuthRequest, AccountOnlineRequest, AccountIdentityRequest and UserInfoRequest, each
 * callback starting the next, and ends in saveAccount, which stores the account and tells the
 * listener. The fields authScheme, accId, listener and progress carry state between these
 * asynchronous steps, and each new logIn overwrites them.
 */
package com.cydeno.flipsi.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.listener.ActivityResultListener;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.NetworkLoginActivity;
import com.cydeno.flipsi.network.jsmanager.JsActivity;
import com.cydeno.flipsi.network.jsmanager.JsFragmentActivity;
import com.cydeno.flipsi.network.requests.AccountAddRequest;
import com.cydeno.flipsi.network.requests.AccountAuthRequest;
import com.cydeno.flipsi.network.requests.AccountIdentityRequest;
import com.cydeno.flipsi.network.requests.AccountOnlineRequest;
import com.cydeno.flipsi.network.requests.AccountRemoveRequest;
import com.cydeno.flipsi.network.requests.UserInfoRequest;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.network.results.UserInfoResult;
import com.cydeno.flipsi.network.social.VkAppUtils;
import com.cydeno.flipsi.ui.dialog.YesNoDialog;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteDatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Network implements ActivityResultListener
{
	/**
	 * Request code registered with the host activity for the web login; onActivityResult matches
	 * it to send the result straight to loginSuccess.
	 */
	private static final int NETWORK_REQUEST_CODE = 4765;
	private static final String NEWAUTH_SUFIX = "_newAuth";
	protected Activity act;
	protected int networkId;
	private boolean allowLoginUI;
	private ProgressDialog progress;
	/**
	 * Set from the add-account response in startLoginActivity, for example "oauth2-token" or
	 * "oauth1-code". It is sent to the login activity and read again in loginSuccess and
	 * onActivityResult.
	 */
	private String authScheme;
	/**
	 * Built in logIn as networkId, an underscore and a random UUID, so network 3 gives "3_"
	 * followed by the UUID. It names the server account in every later request and is the id
	 * removed when a step fails.
	 */
	private String accId;

	/**
	 * Set by logIn or setNetworkLoginListener. Most callbacks check it for null before use.
	 */
	protected NetworkLoginListener listener;
	
	@Deprecated
	public Network(Activity act)
	{
		// This constructor leaves networkId at its default 0.
		this.act = act;
	}
	
	public Network(int networkId, Activity act)
	{
		this.networkId = networkId;
		this.act = act;
	}
	
	/**
	 * Has an empty body; only the overload taking a listener performs a login.
	 */
	@Deprecated
	public void logIn(boolean allowLoginUI)
	{
		
	}
	
	public void logIn(boolean allowLoginUI , final NetworkLoginListener listener)
	{
		this.allowLoginUI = allowLoginUI;
		this.listener = listener;
		this.accId = ((Integer)networkId).toString() + "_" + UUID.randomUUID().toString();
		
		FlipsiWebSManager m = FlipsiWebSManager.getInstance(act);
		final AccountAddRequest addAccReq = new AccountAddRequest(accId, networkId);
		// The progress dialog can be cancelled. Cancelling aborts the add request and also asks
		// the server to remove accId, because the account may already have been created.
		progress = ProgressDialog.show(act, "", act.getString(R.string.connecting) , true ,true,new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				addAccReq.cancel();
				removeAccount(accId);
			}
		});
		// On success the result string is JSON that startLoginActivity parses. On failure the
		// listener gets the no-connection message and the half-made server account is removed.
		m.execute(addAccReq, new RequestCallback<Result>() {
			
			@Override
			public void onRequestSuccess(Result data)
			{
				LogUtils.log("Network logIn onRequestSuccess " + data.getResult());
				dismissProgress();
				startLoginActivity(data);
			}
			
			@Override
			public void onRequestFailure(ServiceException spiceException)
			{
				LogUtils.log("Network logIn onRequestFailure " + spiceException);
				dismissProgress();
				listener.loginFailure(act.getString(R.string.error_no_connect_server));
				removeAccount(accId);
			}
		});
	}
	
	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	private void dismissProgress()
	{
		if(progress!=null)
		{
			progress.dismiss();
			progress = null;
		}
	}
	
	/**
	 * Passes a null callback, so the outcome of the removal is never observed.
	 */
	protected void removeAccount(String id)
	{
		AccountRemoveRequest req = new AccountRemoveRequest(id);
		FlipsiWebSManager.getInstance(act).execute(req, null);
	}
	
	/**
	 * Reads the string fields "scheme" and "url" from the JSON result. authScheme is stored before
	 * branching because loginWithWeb and onActivityResult read it later.
	 */
	protected void startLoginActivity(Result result)
	{
		JsonParser p = new JsonParser();
		JsonObject o =	p.parse(result.getResult()).getAsJsonObject();
		authScheme = o.get("scheme").getAsString();
		
		String loginUrl = o.get("url").getAsString();
		// VK network: offer login through the VK app when it can authorize
		if(networkId == 3 && VkAppUtils.isVkInstalled(act) && VkAppUtils.isVkAuthAvailable(act))
		{
			showChooseAuthVkDialog(loginUrl);
		}
		else
		{
			// For any other scheme, no login activity is started and the listener is not called.
			if(authScheme.equals("oauth2-token") || authScheme.equals("oauth1-code"))
			{
				loginWithWeb(loginUrl);
			}
		}
	}
	
	/**
	 * Shows a choice between the VK app (tvApp) and web login (tvWeb). Each choice starts its
	 * login and then dismisses the dialog. The OK button carries the platform cancel label and
	 * reports loginSuccess(null) to the listener.
	 */
	private void showChooseAuthVkDialog(final String loginUrl)
	{
		View v = LayoutInflater.from(act).inflate(R.layout.choose_auth_vk_diag, null);
		final YesNoDialog diag = new YesNoDialog(act);
		diag.setContentView(v);
		diag.setHideCancel(true);
		diag.setOkButton(act.getString(android.R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				if(listener!=null)
					listener.loginSuccess(null);
			}
		});
		
		v.findViewById(R.id.tvApp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				loginWithVkApp();
				diag.dismiss();
			}
		});
		
		v.findViewById(R.id.tvWeb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				loginWithWeb(loginUrl);
				diag.dismiss();
			}
		});

		diag.show();
	}
	
	private void loginWithWeb(String loginUrl)
	{
		// Only JsFragmentActivity and JsActivity hosts take a listener registration; with other
		// Activity types onActivityResult is not forwarded to this object.
		if(act instanceof JsFragmentActivity)
			((JsFragmentActivity)act).registerActivityResultListener(NETWORK_REQUEST_CODE, this);
		else if(act instanceof JsActivity)
			((JsActivity)act).registerActivityResultListener(NETWORK_REQUEST_CODE, this);
		
		// The extras scheme and accId are expected back on the result intent, where loginSuccess
		// reads them.
		Intent intent = new Intent(act , NetworkLoginActivity.class);
		intent.putExtra("scheme", authScheme);
		intent.putExtra("accId", accId);
		intent.putExtra("url", loginUrl);
		act.startActivityForResult(intent, NETWORK_REQUEST_CODE);
	}
	
	/**
	 * Uses the same registration as web login but with request code 1643. onActivityResult
	 * reshapes that result into the web-login form before calling loginSuccess.
	 */
	private void loginWithVkApp()
	{
		if(act instanceof JsFragmentActivity)
			((JsFragmentActivity)act).registerActivityResultListener(1643, this);
		else if(act instanceof JsActivity)
			((JsActivity)act).registerActivityResultListener(1643, this);
		
	    // Starts the VK app's SDK auth action, passing version, client_id and scope extras.
	    Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null);
        intent.putExtra("version", "5.21");
        intent.putExtra("client_id", Integer.parseInt("0")); // VK application id
        intent.putExtra("scope", "notify,friends,photos,audio,video,docs,notes,pages,status,wall,groups,messages,notifications,offline");
        act.startActivityForResult(intent, 1643);
	}
	
	/**
	 * Deletes the locally stored account for networkId and drops it from the manager. Then it
	 * deletes this network's rows from each table that has a network_id column.
	 */
	public void logOut()
	{
		FlipsiWebSManager m = FlipsiWebSManager.getInstance(act.getApplicationContext());
		Account acc = AccountStorage.getInstance(act.getApplicationContext()).getAccountByNetId(networkId);
		if(acc!=null)
		{
			AccountStorage.deleteAccount(acc,act.getApplicationContext());
			m.removeAccount(acc);
		}
		LogUtils.log("Network logOut " + networkId);
		OrmLiteDatabaseHelper db = m.getDbHelper();
		try
		{
			Dao dao = db.getDao(Account.class);
			// every table that has a network_id column
			List<String[]> results = dao.queryRaw("SELECT name FROM sqlite_master WHERE type='table' AND sql LIKE '%`network_id` int%'").getResults();
			for(String[] row : results)
			{
				String tabName = row[0];
				// Each table gets its own try, so one failed delete does not stop the rest.
				try
				{
					dao.executeRaw("DELETE FROM '"+ tabName + "' WHERE network_id = " + networkId);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the auth extras from the login result intent. Every case carries accId. oauth2-token
	 * adds userId, token and expiresAt, and oauth1-code adds code. The server's authString becomes
	 * the account's auth string before setAccountOnline. On failure the account is removed and the
	 * listener gets loginSuccess(null).
	 */
	public void loginSuccess(Intent intent)
	{
		String scheme = intent.getStringExtra("scheme");
		final String accId = intent.getStringExtra("accId");
		final Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("accId", accId);

		if(scheme.equals("oauth2-token"))
		{
			String fid = intent.getStringExtra("user_id");
			String token = intent.getStringExtra("access_token");
			int expires_in = intent.getIntExtra("expires_in", 0);
			extras.put("userId", fid);
			extras.put("token", token);
			// expiresAt holds the raw expires_in extra, which is 0 when the intent has none.
			extras.put("expiresAt", expires_in);
		}
		else if(authScheme.equals("oauth1-code"))
		{
			String code = intent.getStringExtra("code");
			extras.put("code",code);
		}
		
		AccountAuthRequest authReq = new AccountAuthRequest(extras);
		FlipsiWebSManager.getInstance(act.getApplicationContext()).execute(authReq, new RequestCallback<Result>() {
			@Override
			public void onRequestSuccess(Result data)
			{
				LogUtils.log("Network authAccount onRequestSuccess " + data.getResult());
				JsonParser p = new JsonParser();
				JsonObject o =	p.parse(data.getResult()).getAsJsonObject();
				String authKey = o.get("authString").getAsString();
				// This Account is not stored yet; it is only saved at the end of the chain, in
				// saveAccount.
				Account acc = new Account();
				acc.setAccId(accId);
				acc.setNetworkId(networkId);
				acc.setAuth_string(authKey);
				acc.setEnabled(true);
				setAccountOnline(acc);
			}
			
			@Override
			public void onRequestFailure(ServiceException spiceException)
			{
				LogUtils.log("Network authAccount onRequestFailure " + spiceException);
				removeAccount(accId);
				if (listener != null)
					listener.loginSuccess(null);
			}
		});
	}
	
	/**
	 * The status comes from the global preference. If this request fails, the chain stops, the
	 * server account is removed and the listener is told of the failure.
	 */
	private void setAccountOnline(final Account acc)
	{
		LogUtils.log("Network setAccountOnline " + acc.getAccId());
		int status = AppPrefs.getGlobalStatus(act.getApplicationContext());
		final FlipsiWebSManager m = FlipsiWebSManager.getInstance(act.getApplicationContext());
		AccountOnlineRequest d = new AccountOnlineRequest(acc.getAccId(), status);
		d.setPriority(0);
		m.execute(d, new RequestCallback<Result>() {

			@Override
			public void onRequestSuccess(Result result)
			{
				getAccountUID(acc);
			}
			
			@Override
			public void onRequestFailure(ServiceException spiceException)
			{
				removeAccount(acc.getAccId());
				if (listener != null)
					listener.loginFailure(act.getString(R.string.error_no_connect_server));
			}
		});
	}
	
	/**
	 * The uid is read from the "response" field as a string. A failure here also ends the chain,
	 * removes the server account and notifies the listener.
	 */
	private void getAccountUID(final Account acc)
	{
		LogUtils.log("Network getAccountUID " + acc.getAccId());
		final FlipsiWebSManager m = FlipsiWebSManager.getInstance(act.getApplicationContext());
		m.execute(new AccountIdentityRequest(acc.getAccId()), new RequestCallback<Result>() {
			
			@Override
			public void onRequestSuccess(Result result)
			{
				LogUtils.log("Network getAccountUID2 " + result);
				JsonParser p = new JsonParser();
				JsonObject o =	p.parse(result.getResult()).getAsJsonObject();
				String uid = o.get("response").getAsString();
				acc.setUid(uid);
				loadUserInfo(acc);
			}
			
			@Override
			public void onRequestFailure(ServiceException spiceException)
			{
				removeAccount(acc.getAccId());
				if (listener != null)
					listener.loginFailure(act.getString(R.string.error_no_connect_server));
			}
		});
	}
	
	/**
	 * Requests the profile for the single uid. It copies first name (the nickname when the first
	 * name is null), last name and photo URL from the first user returned.
	 */
	private void loadUserInfo(final Account acc)
	{
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(acc.getUid());
		UserInfoRequest req = new UserInfoRequest(ids , acc);
		FlipsiWebSManager m = FlipsiWebSManager.getInstance(act.getApplicationContext());
		m.execute(req, new RequestCallback<UserInfoResult>() {
			
			@Override
			public void onRequestSuccess(UserInfoResult result)
			{
				if(result!=null && result.getUsers()!=null && result.getUsers().size()>0)
				{
					User u = result.getUsers().get(0);
					String firstName = u.getFirstName();
					if (firstName == null) {
						firstName = u.getNickName();
					}
					acc.setFirst_name(firstName);
					acc.setLast_name(u.getLastName());
					acc.setImage(u.getPhotoUrl());
				}
				// The account is saved whether or not the profile came back, including on failure
				// or an empty user list, so login completes without the profile fields.
				saveAccount(acc);
			}
			
			@Override
			public void onRequestFailure(ServiceException spiceException)
			{
				saveAccount(acc);
			}
		});
	}
	
	/**
	 * Saves asynchronously. Once the store confirms, the stored account is pushed to the manager
	 * and passed to the listener.
	 */
	protected void saveAccount(final Account acc)
	{
		AccountStorage.getInstance(act.getApplicationContext()).updateAccountAsync(acc, new AccountStorage.AccountUpdateCallback()
		{
			@Override
			public void onAccountUpdated(Account account) 
			{
				FlipsiWebSManager.getInstance(act.getApplicationContext()).updateAccount(account);
				if (listener != null)
					listener.loginSuccess(account);
			}
		});
	}
	
	private void authAccount(final Account acc)
	{
		final FlipsiWebSManager m = FlipsiWebSManager.getInstance(act);
		AccountAuthRequest authReq = null;
		if(authScheme.equals("oauth2-token"))
		{
			authReq = new AccountAuthRequest(networkId + NEWAUTH_SUFIX, acc.getAccess_token() , 0);
		}
		else
		{
			if(authScheme.equals("flipsi"))
			{
				AccountStorage.saveAccount(acc, act);
				removeAccount(networkId+NEWAUTH_SUFIX);
				if(listener!=null)
					listener.loginSuccess(acc);
				return;
			}
		}
		
		m.execute(authReq, new RequestCallback<Result>() {
			@Override
			public void onRequestSuccess(Result data)
			{
				LogUtils.log("Network authAccount onRequestSuccess " + data.getResult());
				JsonParser p = new JsonParser();
				JsonObject o =	p.parse(data.getResult()).getAsJsonObject();
				String authKey = o.get("authString").getAsString();
				acc.setAuth_string(authKey);
				AccountStorage.saveAccount(acc, act);
				removeAccount(networkId+NEWAUTH_SUFIX);
				if(listener!=null)
					listener.loginSuccess(acc);
			}
			
			@Override
			public void onRequestFailure(ServiceException spiceException)
			{
				LogUtils.log("Network authAccount onRequestFailure " + spiceException);
				removeAccount(networkId+NEWAUTH_SUFIX);
			}
		});
	}
	
	/**
	 * Loads the account for networkId asynchronously and sets its enabled flag. It adds the
	 * account to the manager or removes it, then saves it. The listener gets the enabled value of
	 * the saved account.
	 */
	public void setEnabled(final boolean isEnabled, final NetworkStateChangeListener listener)
	{
		final AccountStorage accountStorage = AccountStorage.getInstance(act.getApplicationContext());
		accountStorage.getAccountByNetIdAsync(networkId, new AccountStorage.AccountCallback() {
			
			@Override
			public void onAccountResult(Account account) 
			{
				account.setEnabled(isEnabled);
				FlipsiWebSManager fm = FlipsiWebSManager.getInstance(act.getApplicationContext());
				if (isEnabled)
				{
					fm.addAccount(account);
				}else{
					fm.removeAccount(account);
				}
				accountStorage.updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() 
				{
					@Override
					public void onAccountUpdated(Account account)
					{
						if (listener != null)
							listener.networkStateChanged(account.isEnabled());
					}
				});
			}
		});
	}
	
	/**
	 * logIn also overwrites this field, so set it after any logIn call to keep it.
	 */
	public void setNetworkLoginListener(NetworkLoginListener l)
	{
		this.listener = l;
	}
	
	public interface NetworkLoginListener
	{
		public void loginSuccess(Account account);
		public void loginFailure(String errorMsg);
	}

	public interface NetworkStateChangeListener
	{
		public void networkStateChanged(boolean isEnabled);
	}

	/**
	 * Only RESULT_OK results are handled. A cancelled or failed login activity produces no
	 * listener callback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if(requestCode == NETWORK_REQUEST_CODE)
			{
				loginSuccess(intent);
			}
			else if(requestCode == 1643)
			{
				LogUtils.log("Network onActivityResult VK_APP_REQUEST_CODE ");
				// The VK app returns user_id as an int, so it is replaced with its string form,
				// for example 12345 becomes "12345". Adding scheme and accId lets loginSuccess
				// read it like a web-login result.
				int fid = intent.getIntExtra("user_id", 0);
				intent.removeExtra("user_id");
				intent.putExtra("user_id", String.valueOf(fid));
				intent.putExtra("scheme", authScheme);
				intent.putExtra("accId", accId);
				loginSuccess(intent);
			}
		}
	}
}
