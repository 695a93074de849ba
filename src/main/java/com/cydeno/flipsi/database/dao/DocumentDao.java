/*
 * Upserts documents keyed by did. createOrUpdate inserts when did is null or has no match.
 * Otherwise it overwrites the first matching row through updateId, which binds every content
 * column from the incoming object in one prepared UPDATE.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DocumentDao extends BaseDaoImpl<Document, Integer> {

	public DocumentDao(ConnectionSource connectionSource, Class<Document> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	@Override
	public CreateOrUpdateStatus createOrUpdate(Document data) throws SQLException {
		List<Document> docs = null;
		// With a null did no lookup is made, so every such document becomes a new row.
		if(data.getDid() != null) {
			docs = queryForEq("did", data.getDid());
		}
		if(docs == null || docs.size() <= 0) {
			LogUtils.log("DocumentDao createOrUpdate CREATE");
			int id = create(data);
			return new CreateOrUpdateStatus(true,false,id);
		}
		LogUtils.log("DocumentDao createOrUpdate UPDATE");
		int id = updateId(data, docs.get(0).getBaseId());
		return new CreateOrUpdateStatus(false,true,id);
	}
	
	@Override
	public int updateId(Document data, Integer id) throws SQLException {
		UpdateBuilder<Document, Integer> ub = this.updateBuilder();
		// Holders 0 to 8 follow these column calls in order, and the where holder for _id comes
		// last at 9. Null getters write NULL instead of keeping the stored value.
		ub.updateColumnValue("access_key", new SelectArg());
		ub.updateColumnValue("ext", new SelectArg());
		ub.updateColumnValue("network_id", new SelectArg());
		ub.updateColumnValue("owner", new SelectArg());
		ub.updateColumnValue("size", new SelectArg());
		ub.updateColumnValue("file", new SelectArg());
		ub.updateColumnValue("thumb", new SelectArg());
		ub.updateColumnValue("title", new SelectArg());
		ub.updateColumnValue("is_group", new SelectArg());
		Where<Document, Integer> where = ub.where();
		where.eq("_id", new SelectArg());
		PreparedUpdate<Document> pu = ub.prepare();
		int i = 0;
		pu.setArgumentHolderValue(i++, data.getAccess_key());
		pu.setArgumentHolderValue(i++, data.getExt());
		pu.setArgumentHolderValue(i++, data.getNetworkId());
		pu.setArgumentHolderValue(i++, data.getOwner());
		pu.setArgumentHolderValue(i++, data.getSize());
		pu.setArgumentHolderValue(i++, data.getFileUrl());
		pu.setArgumentHolderValue(i++, data.getThumbUrl());
		pu.setArgumentHolderValue(i++, data.getTitle());
		pu.setArgumentHolderValue(i++, data.isGroup());
		pu.setArgumentHolderValue(i++, id);
		// Returns the number of rows changed, which createOrUpdate reports as the status count;
		// did is not rewritten because it is the lookup key.
		return update(pu);
	}
	
	
}
