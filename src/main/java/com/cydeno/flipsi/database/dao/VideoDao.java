/*
 * Stores videos, inserting a new row or updating the existing one. Rows are matched by vid rather
 * than by primary key. createOrUpdate looks up rows with the same vid and passes the first one's
 * base id to updateId. updateId then overwrites eighteen columns through one prepared update, and
 * each call is logged as UPDATE or CREATE.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class VideoDao extends BaseDaoImpl<Video, Integer> {

    public VideoDao(ConnectionSource connectionSource, Class<Video> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(Video data) throws SQLException {
        // A null vid skips the lookup, so such a video is always inserted as a new row.
        List<Video> result = null;
        if (data.getVid() != null) {
            result = queryForEq("vid", data.getVid());
        }
        CreateOrUpdateStatus status;
        // If several rows share the vid, only the first returned is updated.
        if (result != null && result.size() > 0) {
            LogUtils.log("VideoDao createOrUpdate UPDATE");
            int i = updateId(data, result.get(0).getBaseId());
            status = new CreateOrUpdateStatus(false, true, i);
        } else {
            LogUtils.log("VideoDao createOrUpdate CREATE");
            int i = create(data);
            status = new CreateOrUpdateStatus(true, false, i);
        }
        return status;
    }

    @Override
    public int updateId(Video data, Integer id) throws SQLException {
        // The WHERE clause uses idEq with the literal id, so only the eighteen SET placeholders
        // are arguments. They are numbered 0 to 17 in the order the updateColumnValue calls appear
        // below.
        UpdateBuilder<Video, Integer> ub = updateBuilder();
        ub.where().idEq(id);
        ub.updateColumnValue("access_key", new SelectArg());
        ub.updateColumnValue("can_comment", new SelectArg());
        ub.updateColumnValue("comments", new SelectArg());
        ub.updateColumnValue("date", new SelectArg());
        ub.updateColumnValue("description", new SelectArg());
        ub.updateColumnValue("duration", new SelectArg());
        ub.updateColumnValue("image_l", new SelectArg());
        ub.updateColumnValue("image_m", new SelectArg());
        ub.updateColumnValue("image_s", new SelectArg());
        ub.updateColumnValue("liked", new SelectArg());
        ub.updateColumnValue("likes", new SelectArg());
        ub.updateColumnValue("network_id", new SelectArg());
        ub.updateColumnValue("owner", new SelectArg());
        ub.updateColumnValue("owner_group", new SelectArg());
        ub.updateColumnValue("player", new SelectArg());
        ub.updateColumnValue("title", new SelectArg());
        ub.updateColumnValue("vid", new SelectArg());
        ub.updateColumnValue("views", new SelectArg());
        PreparedUpdate<Video> preparedUpdate = ub.prepare();
        // Each index must line up with the column added at the same position above. For example,
        // index 11 is network_id and index 16 is vid. Reordering either list without the other
        // writes values into the wrong columns.
        preparedUpdate.setArgumentHolderValue(0, data.getAccess_key());
        preparedUpdate.setArgumentHolderValue(1, data.isCanComment());
        preparedUpdate.setArgumentHolderValue(2, data.getComments());
        preparedUpdate.setArgumentHolderValue(3, data.getDate());
        preparedUpdate.setArgumentHolderValue(4, data.getDescription());
        preparedUpdate.setArgumentHolderValue(5, data.getDuration());
        preparedUpdate.setArgumentHolderValue(6, data.getImage_l());
        preparedUpdate.setArgumentHolderValue(7, data.getImage_m());
        preparedUpdate.setArgumentHolderValue(8, data.getImage_s());
        preparedUpdate.setArgumentHolderValue(9, data.isLiked());
        preparedUpdate.setArgumentHolderValue(10, data.getLikes());
        preparedUpdate.setArgumentHolderValue(11, data.getNetworkId());
        preparedUpdate.setArgumentHolderValue(12, data.getOwner());
        preparedUpdate.setArgumentHolderValue(13, data.getOwnerGroup());
        preparedUpdate.setArgumentHolderValue(14, data.getPlayer());
        preparedUpdate.setArgumentHolderValue(15, data.getTitle());
        preparedUpdate.setArgumentHolderValue(16, data.getVid());
        preparedUpdate.setArgumentHolderValue(17, data.getViews());
        return update(preparedUpdate);
    }

}
