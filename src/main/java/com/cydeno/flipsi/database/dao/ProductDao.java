/*
 * Saves products keyed by pid, merging a few fields from the stored row before rewriting it.
 * createOrUpdate looks the product up by pid and copies the tab icons and the loaded flag from the
 * old row where needed. It then calls updateId, which sets each product column on the row with the
 * given database id.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ProductDao extends BaseDaoImpl<Product, Integer> {

	public ProductDao(ConnectionSource connectionSource, Class<Product> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Product data) throws SQLException {
		CreateOrUpdateStatus createOrUpdate;
		List<Product> queryForEq = null;
		// A pid of 0 skips the lookup, so such a product is always created.
		if (data.getPid() != 0)
			queryForEq = queryForEq("pid", data.getPid());
		if (queryForEq == null || queryForEq.size() == 0) {
			LogUtils.log("ProductDao createOrUpdate CREATE");
			int create = create(data);
			createOrUpdate = new CreateOrUpdateStatus(true, false, create);
		} else {
			LogUtils.log("ProductDao createOrUpdate UPDATE");
			Product oldProduct = queryForEq.get(0);
			// When the new data has no active tab icon but the old row has one, both tab icons are
			// taken from the old row. The inactive icon is replaced even when the new data had
			// one.
			if(data.getTabIconAct() == null && oldProduct.getTabIconAct() != null) {
				data.setTabIconAct(oldProduct.getTabIconAct());
				data.setTabIconInact(oldProduct.getTabIconInact());
			}
			// The loaded flag always comes from the stored row, so an update through this method
			// keeps the stored is_loaded.
			data.setLoaded(oldProduct.isLoaded());
			int update = updateId(data, oldProduct.getDbId());
			createOrUpdate = new CreateOrUpdateStatus(false, true, update);

		}
		return createOrUpdate;
	}

	@Override
	public int updateId(Product data, Integer id) throws SQLException {
		UpdateBuilder<Product, Integer> ub = updateBuilder();
		ub.where().idEq(id);
		
		// Values are bound directly in each SelectArg, so there are no holder indices to keep in
		// step. All sixteen listed columns are overwritten, nulls included.
		ub.updateColumnValue("content_id", new SelectArg(data.getContentId()));
		ub.updateColumnValue("create_date", new SelectArg(data.getCreateDate()));
		ub.updateColumnValue("descr", new SelectArg(data.getDescription()));
		ub.updateColumnValue("is_bought", new SelectArg(data.isBought()));
		ub.updateColumnValue("name", new SelectArg(data.getName()));
		ub.updateColumnValue("need_subscr", new SelectArg(data.isNeedSubscr()));
		ub.updateColumnValue("price", new SelectArg(data.getPrice()));
		ub.updateColumnValue("ratio", new SelectArg(data.getRatio()));
		ub.updateColumnValue("subscr_to", new SelectArg(data.getSubscrTo()));
		ub.updateColumnValue("type", new SelectArg(data.getType()));
		ub.updateColumnValue("tab_icon_act", new SelectArg(data.getTabIconAct()));
		ub.updateColumnValue("tab_icon_inact", new SelectArg(data.getTabIconInact()));
		ub.updateColumnValue("icon", new SelectArg(data.getIcon()));
		ub.updateColumnValue("icon_s", new SelectArg(data.getIcon_s()));
		ub.updateColumnValue("is_loaded", new SelectArg(data.isLoaded()));
		ub.updateColumnValue("preview", new SelectArg(data.getPreview()));
		return ub.update();
	}

}
