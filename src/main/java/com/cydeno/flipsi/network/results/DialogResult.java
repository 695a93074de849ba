/*
 * Persists the paging state of a dialog list for one network in dialog_result: total, load count,
 * last dialog date and the more flag. The dialog and user collections, and the request count and
 * offset, have no @DatabaseField. They therefore live only in memory and read back from the
 * database as null and 0. Getters hand out the stored collections themselves, not copies.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.database.dao.DialogResultDao;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.User;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.Collection;

@DatabaseTable(tableName = "dialog_result", daoClass = DialogResultDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$DialogResult")
public class DialogResult {

	/**
	 * Generated by the database on insert and exposed through getBaseId.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int id;
	@DatabaseField(columnName = "network_id")
	private int networkId;
	/**
	 * Not persisted; holds only what a caller set on this instance.
	 */
	private Collection<User> usersList;
	private Collection<Dialog> dialogList;
	@DatabaseField(columnName = "total_count")
	private long totalCount;
	@DatabaseField(columnName = "last_dialog_date")
	private long lastDialogDate;
	@DatabaseField(columnName = "load_count")
	private long loadCount;
	@DatabaseField(columnName = "has_more")
	private boolean hasMore;
	/**
	 * Request count and offset are in-memory only and never written to the table.
	 */
	private long requestCount;
	private long requestOffset;

	public int getBaseId() {
		return id;
	}

	/**
	 * Returns the same collection set here, so a caller that changes it changes this result.
	 */
	public Collection<Dialog> getDialogList() {
		return dialogList;
	}

	public void setDialogList(Collection<Dialog> dialogList) {
		this.dialogList = dialogList;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getLastDialogDate() {
		return lastDialogDate;
	}

	public void setLastDialogDate(long lastDialogDate) {
		this.lastDialogDate = lastDialogDate;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public int getNetworkId() {
		return networkId;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public long getLoadCount() {
		return loadCount;
	}

	public void setLoadCount(long loadCount) {
		this.loadCount = loadCount;
	}

	public Collection<User> getUsersList() {
		return usersList;
	}

	public void setUsersList(Collection<User> usersList) {
		this.usersList = usersList;
	}

	public long getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(long requestCount) {
		this.requestCount = requestCount;
	}

	public long getRequestOffset() {
		return requestOffset;
	}

	public void setRequestOffset(long requestOffset) {
		this.requestOffset = requestOffset;
	}
}
