/*
 * Maps one row of album paging state for a network: total, load count, last album date and whether
 * more remain. The albums sit in a lazy foreign collection. The contract annotation exposes the
 * table under ProviderContract$AlbumResult.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.database.dao.AlbumResultDao;
import com.cydeno.flipsi.objects.Album;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = "album_result", daoClass = AlbumResultDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$AlbumResult")
public class AlbumResult {
	/**
	 * Assigned by the database on insert; it stays 0 on an object not yet created.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int id;
	@DatabaseField(columnName = "network_id")
	private int networkId;
	/**
	 * Not eager, so albums are fetched from their table only when iterated; this needs Album to
	 * hold a foreign field back to this class.
	 */
	@ForeignCollectionField(eager = false)
	private Collection<Album> albumList;
	@DatabaseField(columnName = "total_count")
	private long totalCount;
	@DatabaseField(columnName = "last_album_date")
	private long lastAlbumDate;
	@DatabaseField(columnName = "load_count")
	private long loadCount;
	@DatabaseField(columnName = "has_more")
	private boolean hasMore;

	public int getBaseId() {
		return id;
	}

	/**
	 * Copies into an ArrayList, which iterates the lazy collection once and loads every album;
	 * changes to the copy do not touch the database. Returns null when the collection was never
	 * set or loaded.
	 */
	public Collection<Album> getAlbumList() {
		return albumList != null ? new ArrayList<Album>(albumList) : null;
	}

	public void setAlbumList(Collection<Album> albumList) {
		this.albumList = albumList;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getLastAlbumDate() {
		return lastAlbumDate;
	}

	public void setLastAlbumDate(long lastAlbumDate) {
		this.lastAlbumDate = lastAlbumDate;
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

}
