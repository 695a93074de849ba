/*
 * Maps a Message that could not be sent to a row of the ORMLite table "pending_message", along
 * with the SendError reason, the network id and a try count. equals and hashCode compare only the
 * message. Two entries for the same message are therefore equal whatever their reason or count, so
 * collections hold one entry per message.
 */
package com.cydeno.flipsi.objects;

import android.provider.BaseColumns;

import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.database.dao.PendingMessageDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

@DatabaseTable(daoClass = PendingMessageDao.class, tableName = "pending_message")
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$PendingMessage")
public class PendingMessage
{
	@DatabaseField(columnName = BaseColumns._ID, generatedId=true)
	private int _id;
	/**
	 * Stored as network_id, the column that Network.logOut deletes by when clearing a network's
	 * data.
	 */
	@DatabaseField(columnName = "network_id")
	private int networkId;
	/**
	 * Stores the message's id in message_id, and the Message is auto-refreshed when this row is
	 * read.
	 */
	@DatabaseField(columnName = "message_id" , foreign = true , foreignAutoRefresh = true)
    private Message message;
	@DatabaseField(columnName = "reason")
	private PendingMessagesManager.SendError reason;
	/**
	 * Starts at 0 for both constructors.
	 */
	@DatabaseField(columnName = "try_count")
	private int tryCount;
	
	/**
	 * A no-argument constructor lets ORMLite create instances when reading rows.
	 */
	public PendingMessage()
	{
	}
	
	/**
	 * Copies networkId from the message, so message must be non-null here.
	 */
	public PendingMessage(Message message , PendingMessagesManager.SendError reason)
	{
		this.message = message;
		this.reason = reason;
		this.networkId = message.getNetworkId();
	}
	
	public int getNetworkId() 
	{
		return networkId;
	}
	
	public void setNetworkId(int networkId) 
	{
		this.networkId = networkId;
	}

	public Message getMessage()
	{
		return message;
	}
	public void setMessage(Message message)
	{
		this.message = message;
	}

	public PendingMessagesManager.SendError getReason()
	{
		return reason;
	}
	public void setReason(PendingMessagesManager.SendError reason)
	{
		this.reason = reason;
	}

	public int getTryCount() 
	{
		return tryCount;
	}
	public void setTryCount(int tryCount)
	{
		this.tryCount = tryCount;
	}

	/**
	 * Hashes only the message, to stay consistent with equals; a null message gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance is never equal to a PendingMessage.
		if (getClass() != obj.getClass())
			return false;
		PendingMessage other = (PendingMessage) obj;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		return true;
	}
	

}
