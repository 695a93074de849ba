/*
 * Stores a friends total for one network in friends_result. The friends list itself has no column,
 * so it exists only on the in-memory object and is null after a database read.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.database.dao.FriendsResultDao;
import com.cydeno.flipsi.objects.User;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.Collection;

@DatabaseTable(tableName = "friends_result", daoClass = FriendsResultDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$FriendsResult")
public class FriendsResult {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int id;
	@DatabaseField(columnName = "network_id")
	private int networkId;
	private Collection<User> friendsList;
	@DatabaseField(columnName = "total_count")
	private long totalCount;

	public int getBaseId() {
		return id;
	}

	public Collection<User> getFriendsList() {
		return friendsList;
	}

	public void setFriendsList(Collection<User> friendsList) {
		this.friendsList = friendsList;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public int getNetworkId() {
		return networkId;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

}
