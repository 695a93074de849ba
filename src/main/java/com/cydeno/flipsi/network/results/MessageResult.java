/*
 * Holds the outcome of one message load: a result code, counts, a paging flag and the dialog it
 * belongs to. ORMLite keeps it as a row in the message_result table, and the contract annotation
 * points a content-provider contract at that table. The message collection and the request count
 * and offset are not table columns, so they live only on this object in memory.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.database.dao.MessageResultDao;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.Collection;

@DatabaseTable(tableName = "message_result", daoClass = MessageResultDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$MessageResult")
public class MessageResult {

	/**
	 * Possible values for resultCode.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR_NETWORK = 1;
	public static final int RESULT_ERROR_NEED_AUTH = 2;

	/**
	 * ORMLite fills this in on insert because of generatedId; it is reached through getBaseId and
	 * setBaseId.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int id;
	@DatabaseField(columnName = "network_id")
	private int networkId;
	@DatabaseField(columnName = "result_code")
	private int resultCode;
	/**
	 * Not saved with the row, so an instance read back from the table has null here until
	 * setMessages is called.
	 */
	private Collection<Message> messages;
	@DatabaseField(columnName = "total_count")
	private int totalCount;
	@DatabaseField(columnName = "load_count")
	private int loadCount;
	@DatabaseField(columnName = "has_more")
	private boolean hasMore;
	/**
	 * Only the dialog's id is stored in dialog_id; foreignAutoRefresh makes ORMLite load the full
	 * Dialog when this row is queried.
	 */
	@DatabaseField(columnName = "dialog_id", foreign = true, foreignAutoRefresh = true)
	private Dialog dialog;
	/**
	 * The column name is kept as spelled, so renaming it would point this field at a different
	 * column.
	 */
	@DatabaseField(columnName = "whith_id")
	private String withId;

	/**
	 * Neither request field is a column, so both read as zero on an instance loaded from the
	 * table.
	 */
	private long requestCount;
	private long requestOffset;

	public String getWithId() {
		return withId;
	}

	public void setWithId(String withId) {
		this.withId = withId;
	}

	public Collection<Message> getMessages() {
		return messages;
	}

	public void setMessages(Collection<Message> messages) {
		this.messages = messages;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public int getBaseId() {
		return id;
	}

	public void setBaseId(int id) {
		this.id = id;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getLoadCount() {
		return loadCount;
	}

	public void setLoadCount(int loadCount) {
		this.loadCount = loadCount;
	}

	public int getNetworkId() {
		return networkId;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;

	}

	public void setRequestCount(long requestCount) {
		this.requestCount = requestCount;
	}

	public long getRequestCount() {
		return requestCount;
	}

	public void setRequestOffset(long requestOffset) {
		this.requestOffset = requestOffset;
	}

	public long getRequestOffset() {
		return requestOffset;
	}

}
