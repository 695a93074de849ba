/*
 * Keeps at most one Content row in use: createOrUpdate inserts when the table is empty and
 * otherwise overwrites the first row returned by queryForAll, whatever id the incoming object
 * carries. updateId does a full-row update by id, then writes the balance column again with a
 * separate UPDATE, and returns the row count of the first update.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ContentDao extends BaseDaoImpl<Content,Integer> {

	public ContentDao(ConnectionSource connectionSource, Class<Content> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Content data) throws SQLException {
		int id = 0;
		List<Content> cont = queryForAll();
		if(cont == null || cont.size() == 0) {
			id = create(data);
			return new CreateOrUpdateStatus(true, false, id);
		} else {
			id = updateId(data,cont.get(0).getId());
			return new CreateOrUpdateStatus(false, true, id);
		}
	}

	@Override
	public int updateId(Content data, Integer id) throws SQLException {
		LogUtils.log("ContentDao updateId " + data.getBalance() + " " + id);
		int result = super.updateId(data, id);
		UpdateBuilder<Content, Integer> ub = this.updateBuilder();
		Where<Content, Integer> where = ub.where();
		where.idEq(id);
		ub.updateColumnValue("balance", data.getBalance());
		ub.update();
		return result;
	}
}
