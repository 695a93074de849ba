/*
 * Maps one news feed item of a network to a row of the ORMLite table "news". A row has a generated
 * _id, a server id, a type code, a creation time and an optional link to a WallPost.
 */
package com.cydeno.flipsi.objects;

import android.provider.BaseColumns;

import com.cydeno.flipsi.database.dao.NewsDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

@DatabaseTable(daoClass = NewsDao.class, tableName = "news")
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$News")
public class News
{
	/**
	 * The values stored in the type column.
	 */
	public static final int TYPE_WALL = 1;
	public static final int TYPE_WALLPHOTO = 2;
	public static final int TYPE_NEWPHOTO = 3;
	public static final int TYPE_NEWFRIEND = 4;
	
	@DatabaseField(columnName = BaseColumns._ID, generatedId = true)
	private int _id;
	@DatabaseField(columnName = "nid")
	private String nid;
	/**
	 * Stored as network_id, the column that Network.logOut deletes by when clearing a network's
	 * data.
	 */
	@DatabaseField(columnName = "network_id")
	private int netId;
	@DatabaseField(columnName = "type")
	private int type;
	@DatabaseField(columnName = "create_date")
	private long createDate;
	/**
	 * Stores the WallPost's id in wall_id, and the post is auto-refreshed when a News row is read.
	 * Because foreignAutoCreate is false, the post must already be saved.
	 */
	@DatabaseField(columnName = "wall_id" , foreign = true ,foreignAutoCreate = false, foreignAutoRefresh = true)
	private WallPost wallPost;
	
	public String getNid()
	{
		return nid;
	}
	public void setNid(String nid)
	{
		this.nid = nid;
	}
	public int getNetId()
	{
		return netId;
	}
	public void setNetId(int netId)
	{
		this.netId = netId;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public long getCreateDate()
	{
		return createDate;
	}
	public void setCreateDate(long createDate)
	{
		this.createDate = createDate;
	}
	public WallPost getWallPost()
	{
		return wallPost;
	}
	public void setWallPost(WallPost wallPost)
	{
		this.wallPost = wallPost;
	}
	
	/**
	 * Returns the generated primary key, boxed; it stays 0 until the row is inserted.
	 */
	public Integer getBaseId()
	{
		return _id;
	}
	
	
	
}
