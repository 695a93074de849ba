/*
 * Polls the news feed every 15 seconds while running and reports how many items arrived above the
 * last known news id. init looks up the account asynchronously and runs the first check if start
 * was already called. start schedules one delayed check, and each completed request, successful or
 * not, calls start again, forming a chain that stop breaks by removing the pending Runnable and
 * clearing running. destroy also drops the listener, account and context, which ends any later
 * check.
 */
package com.cydeno.flipsi.ui.news;

import android.content.Context;
import android.os.Handler;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.NewsFeedRequest;
import com.cydeno.flipsi.network.results.NewsFeedResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

public class NewsUpdatesChecker {
	private Listener listener;
	private String lastNid;
	private Handler handler;
	private Runnable checkRunnable;
	private boolean running;

	private Context context;
	private Account account;

	public interface Listener {
		public void onNewUpdates(int count);
	}

	public void init(Listener listener, Context context) {
		LogUtils.log("NewsUpdatesChecker init");
		this.context = context;
		this.listener = listener;

		AccountStorage.getInstance(context.getApplicationContext()).getAccountByNetIdAsync(3, new AccountStorage.AccountCallback() {
			@Override
			public void onAccountResult(Account account) {
				if (account != null) {
					NewsUpdatesChecker.this.account = account;
					// If start ran before the account arrived, its scheduling was skipped because
					// account was null, so the check is run here directly.
					if (running) {
						checkUpdates();
					}
				} else {
					destroy();
				}
			}
		});
	}

	public void start(String lastNid){
		LogUtils.log("NewsUpdatesChecker start lastNid=" + lastNid);
		this.lastNid = lastNid;
		running = true;

		// A non-null handler means a check is already pending, so repeated start calls do not
		// stack timers.
		if(handler == null && account != null) {
			handler = new Handler();
			checkRunnable = new Runnable() {
				@Override
				public void run() {
					// Clearing handler first lets the start called after this check schedule a new
					// one.
					handler = null;
					checkUpdates();
				}
			};
			handler.postDelayed(checkRunnable, 15000);
		}
	}

	public void stop(){
		LogUtils.log("NewsUpdatesChecker stop");
		running = false;

		if(handler != null) {
			handler.removeCallbacks(checkRunnable);
			handler = null;
			checkRunnable = null;
		}
	}

	public void destroy() {
		LogUtils.log("NewsUpdatesChecker destroy");
		stop();
		listener = null;
		account = null;
		context = null;
	}

	private void checkUpdates(){
		if (account != null && lastNid != null && context != null) {
			LogUtils.log("NewsUpdatesChecker checkUpdates");
			final NewsFeedRequest lRequest = new NewsFeedRequest(account, 40L, "NewsUpdatesChecker");

			FlipsiWebSManager.getInstance(context.getApplicationContext()).execute(lRequest, "news_"+account.getAccId(), -1L, new RequestCallback() {
				@Override
				public void onRequestSuccess(Object o) {
					handleNewsFeed((NewsFeedResult)o);
				}

				@Override
				public void onRequestFailure(ServiceException e) {
					LogUtils.log("NewsUpdatesChecker onRequestFailure");

					// Failures retry with the same lastNid after the next delay.
					if(running){
						start(lastNid);
					}
				}

				public void handleNewsFeed(NewsFeedResult result) {
					LogUtils.log("NewsUpdatesChecker onRequestSuccess");

					if(result != null && result.getNewsList().size() > 0){
						// The first item is taken as the newest, so the feed is treated as ordered
						// newest first.
						News lastNews = result.getNewsList().iterator().next();
						if(listener != null && !lastNid.equals(lastNews.getNid())){

							// count the news items that are newer than the last known one
							int count = 0;
							// Example: with lastNid "c" and a feed of a, b, c, d the count is 2;
							// if "c" is absent every item is counted.
							for (News news : result.getNewsList()){
								if(news.getNid().equals(lastNid)){
									break;
								}
								count++;
							}
							LogUtils.log("NewsUpdatesChecker hasNewsUpdates count="+count);
							lastNid = lastNews.getNid();
							listener.onNewUpdates(count);
						}
					}

					if(running){
						start(lastNid);
					}
				}
			});
		}
	}

	public void setLastNid(String lastNid) {
		LogUtils.log("NewsUpdatesChecker setLastNid lastNid="+lastNid);
		this.lastNid = lastNid;
		// Restarting only schedules a check if none is pending.
		if(running){
			start(lastNid);
		}
	}
}
