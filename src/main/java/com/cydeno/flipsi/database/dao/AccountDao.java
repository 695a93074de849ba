/*
 * Persists Account rows through ORMLite, matching an incoming account to a stored one by its
 * acc_id column rather than by primary key. createOrUpdate looks the account up by acc_id and
 * either inserts it or hands the stored row's base id to updateId. updateId rewrites sixteen
 * columns through a prepared update that is built on first use and kept in a field for later
 * calls. delete also works from acc_id, removing every stored row that shares it.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class AccountDao extends BaseDaoImpl<Account, Integer> {

	/**
	 * Built once by updateId and reused by every later call on this DAO; each call overwrites all
	 * seventeen argument holders before running it.
	 */
	PreparedUpdate<Account> preparedUpdate = null;
	
	public AccountDao(ConnectionSource connectionSource,
			Class<Account> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Account account)
			throws SQLException {
		// The list stays null when acc_id is null, so an account without acc_id is always inserted
		// as a new row.
		List<Account> list = null;
		if(account.getAccId() != null){
			list = queryForEq("acc_id", account.getAccId());
		}
		CreateOrUpdateStatus status;
		if(list != null && list.size() > 0){
			LogUtils.log("AccountDao createOrUpdate UPDATE");
			// Only the first match's base id is used; if several rows share the acc_id, only that
			// one is rewritten.
			int id = updateId(account, list.get(0).getBaseId());
			// The third value is the number of rows the update changed, not a row id, despite the
			// variable name.
			status = new CreateOrUpdateStatus(false, true, id);
		}
		else{
			LogUtils.log("AccountDao createOrUpdate CREATE");
			// create returns the number of rows inserted, which is passed on as the row count of
			// the status.
			int id = create(account);
			status = new CreateOrUpdateStatus(true, false, id);			
		}
		return status;
	}

	@Override
	public int updateId(Account account, Integer baseId) throws SQLException {
		// Argument holders are numbered in the order they are added: the sixteen columns take
		// indices 0 to 15 and the _id in the WHERE clause takes 16. Adding a column here means
		// shifting the index used for baseId below.
		if(preparedUpdate == null){
			UpdateBuilder<Account, Integer> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("access_token", new SelectArg());
			updateBuilder.updateColumnValue("first_name", new SelectArg());
			updateBuilder.updateColumnValue("guid", new SelectArg());
			updateBuilder.updateColumnValue("is_enabled", new SelectArg());
			updateBuilder.updateColumnValue("is_vip", new SelectArg());
			updateBuilder.updateColumnValue("last_name", new SelectArg());
			updateBuilder.updateColumnValue("net_id", new SelectArg());
			updateBuilder.updateColumnValue("pass", new SelectArg());
			updateBuilder.updateColumnValue("session_handle", new SelectArg());
			updateBuilder.updateColumnValue("token_secret", new SelectArg());
			updateBuilder.updateColumnValue("auth_string", new SelectArg());
			updateBuilder.updateColumnValue("uid", new SelectArg());
			updateBuilder.updateColumnValue("expires_in", new SelectArg());
			updateBuilder.updateColumnValue("phone", new SelectArg());
			updateBuilder.updateColumnValue("email", new SelectArg());
			updateBuilder.updateColumnValue("image", new SelectArg());
			updateBuilder.where().eq("_id", new SelectArg());
			preparedUpdate = updateBuilder.prepare();
		}

		// Each index must match the column order above; for example index 3 is is_enabled and
		// index 7 is pass.
		preparedUpdate.setArgumentHolderValue(0, account.getAccess_token());
		preparedUpdate.setArgumentHolderValue(1, account.getFirst_name());
		preparedUpdate.setArgumentHolderValue(2, account.getGuid());
		preparedUpdate.setArgumentHolderValue(3, account.isEnabled());
		preparedUpdate.setArgumentHolderValue(4, account.isVip());
		preparedUpdate.setArgumentHolderValue(5, account.getLast_name());
		preparedUpdate.setArgumentHolderValue(6, account.getNetworkId());
		preparedUpdate.setArgumentHolderValue(7, account.getPass());
		preparedUpdate.setArgumentHolderValue(8, account.getSession_handle());
		preparedUpdate.setArgumentHolderValue(9, account.getToken_secret());
		preparedUpdate.setArgumentHolderValue(10, account.getAuth_string());
		preparedUpdate.setArgumentHolderValue(11, account.getUid());
		preparedUpdate.setArgumentHolderValue(12, account.getExpires_in());
		preparedUpdate.setArgumentHolderValue(13, account.getPhone());
		preparedUpdate.setArgumentHolderValue(14, account.getEmail());
		preparedUpdate.setArgumentHolderValue(15, account.getImage());
		// baseId comes from the stored row found by createOrUpdate, so the row is chosen by
		// primary key even though the match was made on acc_id.
		preparedUpdate.setArgumentHolderValue(16, baseId);

		// Returns the number of rows updated, which is 0 if no row has this base id.
		return update(preparedUpdate);
	}

	@Override
	public int delete(Account account) throws SQLException {
		// The delete is keyed on acc_id, not on the account's own base id, so it also works for an
		// object that was never read from the database.
		List<Account> list = queryForEq("acc_id", account.getAccId());
		
		if(list != null && list.size() > 0){
			// Deletes every row sharing the acc_id and returns how many were removed.
			return super.delete(list);
		}
		
		// No stored row had this acc_id, so nothing is deleted and 0 rows are reported.
		return 0;
	}
}
