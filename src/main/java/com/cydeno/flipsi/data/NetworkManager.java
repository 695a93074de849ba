/*
 * Answers whether a network is logged in or enabled, maps network type numbers to display names,
 * and builds Network objects for login, logout and enabling. Id 3 is checked through SyncManager;
 * every other id is checked through the account AccountStorage holds for it. logIn, logOut and
 * setNetworkEnabled each build a fresh Network from createNetwork with the calling Activity and
 * hand the work to it.
 */
package com.cydeno.flipsi.data;

import android.app.Activity;
import android.content.Context;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.phonebook.PhoneBookNetwork;
import com.cydeno.flipsi.network.social.SyncManager;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;

import java.util.HashSet;

/**
 * The Class responsible for network creation, handle login and log out.
 * 
 */

public class NetworkManager {

	private static NetworkManager instance;

	private HashSet<Integer> enabledIds = new HashSet<Integer>();

	/**
	 * Kept from the first getInstance call; contexts passed to later calls are ignored.
	 */
	private Context context;

	private NetworkManager(Context context) {
		this.context = context;
	}

	public static NetworkManager getInstance(Context context) {
		if (instance == null)
			instance = new NetworkManager(context);
		return instance;
	}

	/**
	 * For id 3 a non-null SyncManager counts as logged in; for any other id the presence of a
	 * stored account does.
	 */
	public boolean isLoggedIn(int networkId) {
		boolean result = true;
		switch (networkId) {
		case 3:
			SyncManager vkSyncMgr = SyncManager.getInstance(context);
			if (vkSyncMgr == null) {
				result = false;
			}
			break;
		default:
			Account account = AccountStorage.getInstance(context)
					.getAccountByNetId(networkId);
			result = account != null;
			break;
		}
		return result;
	}

	/**
	 * Needs both a source and its own enabled flag; a missing SyncManager or account yields false.
	 */
	public boolean isAccountEnabled(int networkId) {
		boolean result = true;
		switch (networkId) {
		case 3:
			SyncManager syncMgr = SyncManager.getInstance(context);
			result = syncMgr != null && syncMgr.isAccountEnabled();
			break;
		default:
			Account account = AccountStorage.getInstance(context)
					.getAccountByNetId(networkId);
			result = account != null && account.isEnabled();
			break;
		}
		return result;
	}

	/**
	 * Returns null for any type not listed, for example 2 or 12.
	 */
	public static String getNetworkName(int networkType, Context context) {
		String res = null;
		switch (networkType) {
		case 0:
			res = context.getString(R.string.app_name);
			break;
		case 3:
			res = context.getString(R.string.vk);
			break;
		case 1:
			res = context.getString(R.string.fb);
			break;
		case 10:
			res = context.getString(R.string.icq);
			break;
		case 9:
			res = context.getString(R.string.twitter);
			break;
		case 11:
			res = context.getString(R.string.t_weibo);
			break;
		case 8:
			res = context.getString(R.string.yahoo);
			break;
		case 7:
			res = context.getString(R.string.skype);
			break;
		case 13:
			res = context.getString(R.string.sms);
			break;
		}
		return res;
	}

	/**
	 * networkId must be one createNetwork handles (0, 3, 8 or 13), as the result is used without a
	 * null check.
	 */
	public void logIn(int networkId, boolean showWaitDialog,
			Activity activity, Network.NetworkLoginListener listener) {
		Network network = createNetwork(networkId, activity);
		network.logIn(showWaitDialog, listener);
	}

	/**
	 * Unknown ids produce no Network and are ignored.
	 */
	public void logOut(int networkId, Activity activity) {
		Network network = createNetwork(networkId, activity);
		if (network != null)
			network.logOut();
	}

	/**
	 * Same id precondition as logIn; listener receives the state change result from the Network.
	 */
	public void setNetworkEnabled(int networkId, boolean enabled,
			Activity activity, Network.NetworkStateChangeListener listener) {
		Network network = createNetwork(networkId, activity);
		network.setEnabled(enabled, listener);
	}

	/**
	 * Ids 0, 3 and 8 share the generic Network, 13 gets PhoneBookNetwork and any other id gives
	 * null.
	 */
	private Network createNetwork(int networkId, Activity activity) {
		Network network = null;
		switch (networkId) {
		case 0:
			network = new Network(networkId, activity);
			break;
		case 3:
			network = new Network(networkId, activity);
			break;
		case 8:
			network = new Network(networkId, activity);
			break;
		case 13:
			network = new PhoneBookNetwork(activity);
			break;
		}
		return network;
	}

}
