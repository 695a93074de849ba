/*
 * Stores wall replies and their attachments. A reply is matched by wrid: a match goes to updateId
 * and anything else is inserted with create. Both paths save the reply's attachments after its row
 * is written. The update statement is prepared once and held in a field that later calls reuse.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.WallReply;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;

public class WallReplyDao extends BaseDaoImpl<WallReply, Integer> {

    /**
     * Built on the first updateId call and reused afterwards. It has 17 arguments: 16 SET values
     * and then the row id at index 16.
     */
    private PreparedUpdate<WallReply> preparedUpdate;

    public WallReplyDao(ConnectionSource connectionSource, Class<WallReply> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(WallReply data) throws SQLException {
        // Only the first row with this wrid is updated.
        WallReply result = queryBuilder().where().eq("wrid", data.getWrid()).queryForFirst();
        CreateOrUpdateStatus status;
        if (result != null) {
            int i = updateId(data, result.getBaseId());
            status = new CreateOrUpdateStatus(false, true, i);
        } else {
            int i = create(data);
            status = new CreateOrUpdateStatus(true, false, i);
        }
        return status;
    }

    @Override
    public int create(WallReply data) throws SQLException {
        // The reply row is inserted before its attachments so each attachment can reference it.
        int num = super.create(data);
        Collection<Attachment> attachs = data.getAttachs();
        if (attachs != null && attachs.size() > 0) {
            Dao<Attachment, Integer> attachmentDao = DaoManager.createDao(connectionSource, Attachment.class);
            for (Attachment attachment : attachs) {
                attachment.setWallReply(data);
                attachmentDao.createOrUpdate(attachment);
            }
        }
        return num;
    }

    @Override
    public int updateId(WallReply data, Integer id) throws SQLException {
        // The column list is fixed, so one prepared statement serves every call. Only the bound
        // values change between calls.
        if (preparedUpdate == null) {
            UpdateBuilder<WallReply, Integer> ub = updateBuilder();
            ub.updateColumnValue("author", new SelectArg());
            ub.updateColumnValue("body", new SelectArg());
            ub.updateColumnValue("can_edit", new SelectArg());
            ub.updateColumnValue("can_like", new SelectArg());
            ub.updateColumnValue("date", new SelectArg());
            ub.updateColumnValue("is_group", new SelectArg());
            ub.updateColumnValue("liked", new SelectArg());
            ub.updateColumnValue("likes", new SelectArg());
            ub.updateColumnValue("owner", new SelectArg());
            ub.updateColumnValue("post", new SelectArg());
            ub.updateColumnValue("reply_to", new SelectArg());
            ub.updateColumnValue("reply_to_comment", new SelectArg());
            ub.updateColumnValue("reply_to_group", new SelectArg());
            ub.updateColumnValue("wrid", new SelectArg());
            ub.updateColumnValue("network_id", new SelectArg());
            ub.updateColumnValue("account_id", new SelectArg());

            ub.where().eq("_id", new SelectArg());

            preparedUpdate = ub.prepare();
        }
        // Indexes 0 to 15 follow the column order above, for example 9 is post and 13 is wrid.
        // Index 16 binds the _id in the WHERE clause.
        preparedUpdate.setArgumentHolderValue(0, data.getAuthor());
        preparedUpdate.setArgumentHolderValue(1, data.getBody());
        preparedUpdate.setArgumentHolderValue(2, data.isCanEdit());
        preparedUpdate.setArgumentHolderValue(3, data.isCanLike());
        preparedUpdate.setArgumentHolderValue(4, data.getDate());
        preparedUpdate.setArgumentHolderValue(5, data.isGroup());
        preparedUpdate.setArgumentHolderValue(6, data.isLiked());
        preparedUpdate.setArgumentHolderValue(7, data.getLikes());
        preparedUpdate.setArgumentHolderValue(8, data.getOwner());
        preparedUpdate.setArgumentHolderValue(9, data.getPost());
        preparedUpdate.setArgumentHolderValue(10, data.getReplyTo());
        preparedUpdate.setArgumentHolderValue(11, data.getReplyToComment());
        preparedUpdate.setArgumentHolderValue(12, data.getReplyToGroup());
        preparedUpdate.setArgumentHolderValue(13, data.getWrid());
        preparedUpdate.setArgumentHolderValue(14, data.getNetworkId());
        preparedUpdate.setArgumentHolderValue(15, data.getAccountId());

        preparedUpdate.setArgumentHolderValue(16, id);

        int num = update(preparedUpdate);
        Collection<Attachment> attachs = data.getAttachs();
        if (attachs != null && attachs.size() > 0) {
            Dao<Attachment, Integer> attachmentDao = DaoManager.createDao(connectionSource, Attachment.class);
            // The stored reply is reloaded by id, so attachments are linked to the row that
            // actually exists in the table.
            WallReply stored = queryForId(id);
            for (Attachment attachment : attachs) {
                attachment.setWallReply(stored);
                attachmentDao.createOrUpdate(attachment);
            }
        }
        return num;
    }
}
