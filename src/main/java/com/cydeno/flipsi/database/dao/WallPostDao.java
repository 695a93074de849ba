/*
 * Stores wall posts along with their repost chain and attachments. A post is matched by wpid for
 * insert-or-update. A repost chain is stored as a comma-separated list of the reposted rows' base
 * ids, which create builds and query expands back into post objects. create and updateId both save
 * attachments after the post row is written, pointing them at the post. The update statement is
 * prepared once and kept in a field shared by all calls.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.WallPost;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WallPostDao extends BaseDaoImpl<WallPost, Integer> {

    /**
     * Prepared on the first updateId call and reused. It has 23 arguments: 22 SET values followed
     * by the row id at index 22.
     */
    private PreparedUpdate<WallPost> preparedUpdate;


    public WallPostDao(ConnectionSource connectionSource, Class<WallPost> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(WallPost data) throws SQLException {
        // Matching is by wpid only, so the first row with that wpid is the one updated.
        WallPost result = queryBuilder().where().eq("wpid", data.getWpid()).queryForFirst();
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
    public List<WallPost> query(PreparedQuery<WallPost> preparedQuery) throws SQLException {
        List<WallPost> list = super.query(preparedQuery);
        if (list != null) {
            for (WallPost post : list) {
                if (post.getRepostHistoryIds() != null) {
                    ArrayList<WallPost> history = new ArrayList<>();
                    String repostHistory = post.getRepostHistoryIds();
                    // For example, "12,15" loads rows 12 and 15 in that order.
                    String[] ids = repostHistory.split(",");
                    for (String id : ids) {
                        WallPost repost = queryForId(Integer.valueOf(id));
                        if (repost != null) {
                            history.add(repost);
                        }
                    }
                    post.setRepostHistory(history);
                }
            }
        }
        return list;
    }

    @Override
    public int create(WallPost data) throws SQLException {
        // Reposts are saved before the post itself so that their base ids exist and can be written
        // into the post's id list.
        Collection<WallPost> repostHistory = data.getRepostHistory();
        if (repostHistory != null && repostHistory.size() > 0) {
            StringBuilder buf = new StringBuilder();
            int i = 0;
            for (WallPost repost : repostHistory) {
                createOrUpdate(repost);
                // The repost is looked up again by wpid to get its base id, whether createOrUpdate
                // inserted it or updated it.
                buf.append(queryBuilder().where().eq("wpid", repost.getWpid()).queryForFirst().getBaseId());
                // A comma goes after every id except the last. For example, three reposts with ids
                // 4, 7 and 9 give "4,7,9".
                if (i < repostHistory.size() - 1) {
                    buf.append(",");
                }
                i++;
            }
            data.setRepostHistoryIds(buf.toString());
        }
        // The post row is inserted before its attachments, because each attachment is then linked
        // to this post.
        int num = super.create(data);
        Collection<Attachment> attachs = data.getAttachs();
        if (attachs != null && attachs.size() > 0) {
            Dao<Attachment, Integer> attachmentDao = DaoManager.createDao(connectionSource, Attachment.class);
            for (Attachment attachment : attachs) {
                attachment.setWallPost(data);
                attachmentDao.createOrUpdate(attachment);
            }
        }
        return num;
    }

    @Override
    public int updateId(WallPost data, Integer id) throws SQLException {
        // The SET columns are not conditional, so a single prepared statement can be reused. The
        // repost history ids column is not in the list, so an update keeps the stored chain.
        if (preparedUpdate == null) {
            UpdateBuilder<WallPost, Integer> ub = updateBuilder();
            ub.updateColumnValue("author", new SelectArg());
            ub.updateColumnValue("body", new SelectArg());
            ub.updateColumnValue("can_comment", new SelectArg());
            ub.updateColumnValue("can_delete", new SelectArg());
            ub.updateColumnValue("can_edit", new SelectArg());
            ub.updateColumnValue("can_like", new SelectArg());
            ub.updateColumnValue("can_pin", new SelectArg());
            ub.updateColumnValue("can_repost", new SelectArg());
            ub.updateColumnValue("comments", new SelectArg());
            ub.updateColumnValue("date", new SelectArg());
            ub.updateColumnValue("is_group", new SelectArg());
            ub.updateColumnValue("liked", new SelectArg());
            ub.updateColumnValue("likes", new SelectArg());
            ub.updateColumnValue("owner", new SelectArg());
            ub.updateColumnValue("pinned", new SelectArg());
            ub.updateColumnValue("reposted", new SelectArg());
            ub.updateColumnValue("reposts", new SelectArg());
            ub.updateColumnValue("signer", new SelectArg());
            ub.updateColumnValue("system", new SelectArg());
            ub.updateColumnValue("wpid", new SelectArg());
            ub.updateColumnValue("network_id", new SelectArg());
            ub.updateColumnValue("account_id", new SelectArg());

            ub.where().eq("_id", new SelectArg());

            preparedUpdate = ub.prepare();
        }
        // Indexes 0 to 21 follow the column order above, and index 22 binds the _id in the WHERE
        // clause. Adding a column means renumbering the id binding as well.
        preparedUpdate.setArgumentHolderValue(0, data.getAuthor());
        preparedUpdate.setArgumentHolderValue(1, data.getBody());
        preparedUpdate.setArgumentHolderValue(2, data.isCanComment());
        preparedUpdate.setArgumentHolderValue(3, data.isCanDelete());
        preparedUpdate.setArgumentHolderValue(4, data.isCanEdit());
        preparedUpdate.setArgumentHolderValue(5, data.isCanLike());
        preparedUpdate.setArgumentHolderValue(6, data.isCanPin());
        preparedUpdate.setArgumentHolderValue(7, data.isCanRepost());
        preparedUpdate.setArgumentHolderValue(8, data.getComments());
        preparedUpdate.setArgumentHolderValue(9, data.getDate());
        preparedUpdate.setArgumentHolderValue(10, data.isGroup());
        preparedUpdate.setArgumentHolderValue(11, data.isLiked());
        preparedUpdate.setArgumentHolderValue(12, data.getLikes());
        preparedUpdate.setArgumentHolderValue(13, data.getOwner());
        preparedUpdate.setArgumentHolderValue(14, data.isPinned());
        preparedUpdate.setArgumentHolderValue(15, data.isReposted());
        preparedUpdate.setArgumentHolderValue(16, data.getReposts());
        preparedUpdate.setArgumentHolderValue(17, data.getSigner());
        preparedUpdate.setArgumentHolderValue(18, data.getSystem());
        preparedUpdate.setArgumentHolderValue(19, data.getWpid());
        preparedUpdate.setArgumentHolderValue(20, data.getNetworkId());
        preparedUpdate.setArgumentHolderValue(21, data.getAccountId());

        preparedUpdate.setArgumentHolderValue(22, id);

        int num = update(preparedUpdate);
        Collection<Attachment> attachs = data.getAttachs();
        if (attachs != null && attachs.size() > 0) {
            Dao<Attachment, Integer> attachmentDao = DaoManager.createDao(connectionSource, Attachment.class);
            // Attachments are linked to the row reloaded by id rather than to the incoming object,
            // so they point at the stored post's key.
            WallPost stored = queryForId(id);
            for (Attachment attachment : attachs) {
                attachment.setWallPost(stored);
                attachmentDao.createOrUpdate(attachment);
            }
        }
        return num;
    }
}
