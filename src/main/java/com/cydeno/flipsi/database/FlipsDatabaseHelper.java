/*
 * Opens the app's ORMLite SQLite database at schema version 19 and carries an older copy forward
 * in onUpgrade. onUpgrade runs a chain of steps, each guarded by oldVersion, in ascending order,
 * so a device on version k gets every step above k, and later steps rely on tables and columns the
 * earlier ones left behind. Steps use raw ALTER, DELETE and UPDATE statements, table drops and one
 * table rebuild, and step 16 reads dialog members through queryDialogMembers. All steps share one
 * try block, after which the superclass onUpgrade runs.
 */
package com.cydeno.flipsi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.objects.WallReply;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteDatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class FlipsDatabaseHelper extends OrmLiteDatabaseHelper {

    /**
     * File name of the SQLite database; together with DATABASE_VERSION it goes to the superclass
     * constructor.
     */
    public static final String DATABASE_NAME = "flipsi_db63.sqlite";
    /**
     * Raising this number makes onUpgrade run on existing installs with their stored version as
     * oldVersion; a new step needs both a higher value here and an oldVersion guard placed after
     * the existing steps.
     */
    public static final int DATABASE_VERSION = 19;

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public FlipsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        LogUtils.log("FlipsDatabaseHelper onCreate");
        // Only adds a log line before the superclass create.
        super.onCreate(database, connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Example: a database at version 12 runs steps 13, 14 and 18 only; at version 15 it runs
        // steps 16 through 19; at version 19 no step matches.
        LogUtils.log("FlipsDatabaseHelper onUpgrade " + oldVersion + " " + newVersion);
        try {
            // One raw Dao handle is reused; executeRaw sends any SQL over the connection, so the
            // entity class a step builds it for does not limit which tables that step's statements
            // touch.
            Dao dao;
            if (oldVersion < 2) {
                dao = DaoManager.createDao(connectionSource, Attachment.class);
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN doc_id INTEGER;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN fwd_id INTEGER;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN foreign_fwd_id INTEGER;");
            }
            if (oldVersion < 3) {
                dao = DaoManager.createDao(connectionSource, MessageResult.class);
                dao.executeRaw("ALTER TABLE `message_result` ADD COLUMN total_count INTEGER;");
                dao.executeRaw("ALTER TABLE `message_result` ADD COLUMN load_count INTEGER;");
            }
            if (oldVersion < 4) {
                dao = DaoManager.createDao(connectionSource, Account.class);
                dao.executeRaw("ALTER TABLE `account` ADD COLUMN auth_string TEXT;");
                // Only the first account with net_id 3 is rewritten: its existing access token is
                // wrapped into the JSON held in the new auth_string column, with expiresAt 0, so a
                // token abc becomes {"token":"abc","expiresAt":0}.
                Account account = (Account) dao.queryBuilder().where().eq("net_id", 3).queryForFirst();
                if (account != null) {
                    account.setAuth_string("{\"token\":\"" + account.getAccess_token() + "\",\"expiresAt\":0}");
                    dao.update(account);
                }
                dao.executeRaw("ALTER TABLE `user` ADD COLUMN is_vip SMALLINT;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN gift_id INTEGER;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN sticker_id INTEGER;");
                dao.executeRaw("ALTER TABLE `message` ADD COLUMN system INTEGER;");
                dao.executeRaw("ALTER TABLE `message` ADD COLUMN system_title TEXT;");
                dao.executeRaw("ALTER TABLE `message` ADD COLUMN system_user_id TEXT;");
                dao.executeRaw("ALTER TABLE `message` ADD COLUMN system_user_email TEXT;");
                // The cached content tables are emptied after their columns change; account rows
                // are kept.
                clearCache(connectionSource);
            }
            if (oldVersion < 5) {
                dao = DaoManager.createDao(connectionSource, Attachment.class);
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN wall_id INTEGER;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN wallreply_id INTEGER;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN is_group SMALLINT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN author TEXT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN date TEXT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN description TEXT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN image_xs TEXT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN image_xxl TEXT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN liked SMALLINT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN likes INTEGER;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN comments INTEGER;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN can_comment SMALLINT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN can_repost SMALLINT;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN tags INTEGER;");
                dao.executeRaw("ALTER TABLE `photo` ADD COLUMN geo TEXT;");
                dao.executeRaw("ALTER TABLE `album` ADD COLUMN owner TEXT;");
                dao.executeRaw("ALTER TABLE `album` ADD COLUMN is_group SMALLINT;");
                dao.executeRaw("ALTER TABLE `album` ADD COLUMN description TEXT;");
                dao.executeRaw("ALTER TABLE `album` ADD COLUMN privacy INTEGER;");
                dao.executeRaw("ALTER TABLE `album` ADD COLUMN comment_privacy INTEGER;");
                dao.executeRaw("ALTER TABLE `album` ADD COLUMN can_upload SMALLINT;");
                dao.executeRaw("ALTER TABLE `audio` ADD COLUMN is_group SMALLINT;");
                dao.executeRaw("ALTER TABLE `audio` ADD COLUMN lyrics_id TEXT;");
                dao.executeRaw("ALTER TABLE `audio` ADD COLUMN lyrics TEXT;");
                dao.executeRaw("ALTER TABLE `audio` ADD COLUMN album_id TEXT;");
                dao.executeRaw("ALTER TABLE `audio` ADD COLUMN hide_on_search SMALLINT;");
                dao.executeRaw("ALTER TABLE `document` ADD COLUMN is_group SMALLINT;");
            }
            if (oldVersion < 6) {
                dao = DaoManager.createDao(connectionSource, User.class);
                dao.executeRaw("ALTER TABLE `user` ADD COLUMN phone TEXT;");
                dao.executeRaw("ALTER TABLE `account` ADD COLUMN expires_in INTEGER;");
                dao.executeRaw("ALTER TABLE `account` ADD COLUMN phone TEXT;");
                dao.executeRaw("ALTER TABLE `account` ADD COLUMN email TEXT;");
                dao.executeRaw("ALTER TABLE `account` ADD COLUMN image TEXT;");
            }
            if (oldVersion < 7) {
                dao = DaoManager.createDao(connectionSource, Account.class);
                // Step 7 removes the account whose acc_id is the literal 0_unull, then marks every
                // account with net_id 0 as enabled.
                DeleteBuilder deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().eq("acc_id", "0_unull");
                deleteBuilder.delete();
                UpdateBuilder updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("is_enabled", true);
                updateBuilder.where().eq("net_id", 0);
                updateBuilder.update();
            }
            if (oldVersion < 8) {
                dao = DaoManager.createDao(connectionSource, Attachment.class);
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN network_id INTEGER;");
                dao.executeRaw("ALTER TABLE `message_result` ADD COLUMN network_id INTEGER;");
            }
            if (oldVersion < 9) {
                dao = DaoManager.createDao(connectionSource, Message.class);
                dao.executeRaw("ALTER TABLE `message` ADD COLUMN state INTEGER;");
                UpdateBuilder updateBuilder = dao.updateBuilder();
                // Existing messages get a state derived in SQL from unread: unread 1 gives state
                // 2, and any other value, NULL included, gives 3.
                updateBuilder.updateColumnExpression("state", "CASE WHEN unread = 1 THEN 2 ELSE 3 END");
                updateBuilder.update();
            }
            if (oldVersion < 10) {
                dao = DaoManager.createDao(connectionSource, Product.class);
                dao.executeRaw("ALTER TABLE `product` ADD COLUMN icon TEXT;");
                dao.executeRaw("ALTER TABLE `product` ADD COLUMN icon_s TEXT;");
                dao.executeRaw("ALTER TABLE `product` ADD COLUMN preview TEXT;");
                dao.executeRaw("DELETE FROM product");
                dao.executeRaw("DELETE FROM content");
                dao.executeRaw("DELETE FROM bought");
            }
            if (oldVersion < 11) {
                dao = DaoManager.createDao(connectionSource, MessageResult.class);
                dao.executeRaw("ALTER TABLE `message_result` ADD COLUMN result_code INTEGER;");
            }
            if (oldVersion < 12) {
                dao = DaoManager.createDao(connectionSource, Product.class);
                dao.executeRaw("ALTER TABLE `product` ADD COLUMN tab_icon_act TEXT;");
                dao.executeRaw("ALTER TABLE `product` ADD COLUMN tab_icon_inact TEXT;");
                dao.executeRaw("ALTER TABLE `product` ADD COLUMN is_loaded SMALLINT;");
                dao.executeRaw("ALTER TABLE `sticker` ADD COLUMN image_file TEXT;");
            }
            if (oldVersion < 13) {
                // With ignoreErrors true, dropTable does not fail on an absent table. Account and
                // sticker are not in this list and keep their rows, which steps 14 and 18 then
                // use; every later step that alters a dropped table is guarded by oldVersion >= 13
                // or by skipMigration.
                boolean ignoreErrors = true;
                TableUtils.dropTable(connectionSource, Album.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, AlbumResult.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Attachment.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Audio.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Dialog.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, DialogResult.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Document.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, FriendsResult.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, FwdMessage.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Message.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, MessageResult.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Photo.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Product.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, User.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, Video.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, WallPost.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, WallReply.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, UserDialog.class, ignoreErrors);
                TableUtils.dropTable(connectionSource, UserMultiUser.class, ignoreErrors);
            }
            if (oldVersion < 14) {
                dao = DaoManager.createDao(connectionSource, Account.class);
                // Account is rebuilt by rename, create, copy and drop: the old table moves aside,
                // createTable makes account from the current Account field definitions, the INSERT
                // copies rows across, then the old table goes.
                dao.executeRaw("ALTER TABLE `account` RENAME TO `account_tmp`;");
                TableUtils.createTable(connectionSource, Account.class);
                // The copy maps the old column names accId, isEnabled, isVip and netId onto
                // acc_id, is_enabled, is_vip and net_id; the other columns keep their names.
                dao.executeRaw("INSERT INTO `account` (image,email,phone,expires_in,acc_id,access_token,auth_string,first_name,guid,is_enabled,is_vip,last_name,net_id,pass,session_handle,token_secret,uid) SELECT image,email,phone,expires_in,accId,access_token,auth_string,first_name,guid,isEnabled,isVip,last_name,netId,pass,session_handle,token_secret,uid FROM `account_tmp`;");
                dao.executeRaw("DROP TABLE `account_tmp`;");
            }
            // the version 15 step already adds the columns of the version 17 step
            boolean skipMigration = oldVersion < 13;
            // skipMigration starts true below 13, where the tables that step 17 alters were
            // dropped, and this step sets it for versions 13 and 14. Example: oldVersion 14 runs
            // this step and skips step 17; oldVersion 15 or 16 skips this step and runs step 17,
            // since the flag stays false.
            if (oldVersion < 15 && oldVersion >= 13) {
                skipMigration = true;
                dao = DaoManager.createDao(connectionSource, Dialog.class);
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN users_ids TEXT;");
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN admin_id TEXT;");
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN kicked SMALLINT;");
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN account_id TEXT;");
                dao.executeRaw("ALTER TABLE `message` ADD COLUMN account_id TEXT;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN account_id TEXT;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN link_id TEXT;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN geo_id TEXT;");
            }
            if (oldVersion < 16 && oldVersion >= 13) {
                dao = DaoManager.createDao(connectionSource, Dialog.class);
                List<Dialog> dialogs = dao.queryForAll();
                for (Dialog dialog : dialogs) {
                    List<User> users = queryDialogMembers(dialog, connectionSource);
                    StringBuilder usersId = new StringBuilder();
                    // Member uids are joined with commas and no trailing separator, because the
                    // comma follows every uid but the last: uids 5, 7 and 9 give 5,7,9.
                    for (int i = 0; i < users.size(); i++) {
                        User user = users.get(i);
                        usersId.append(user.getUid());
                        if (i != users.size() - 1) {
                            usersId.append(",");
                        }
                    }
                    // A dialog with no linked users is left unchanged rather than written with an
                    // empty list.
                    if (!usersId.toString().isEmpty()) {
                        UpdateBuilder updateBuilder = dao.updateBuilder();
                        // The row is matched on did and network_id, not on the base id used for
                        // the member lookup, so every dialog row sharing both values receives the
                        // same list.
                        updateBuilder.where().eq("did", dialog.getDialogId()).and().eq("network_id", dialog.getNetworkId());
                        updateBuilder.updateColumnValue("users_ids", usersId.toString());
                        updateBuilder.update();
                    }
                }
            }
            if (oldVersion < 17 && !skipMigration) {
                dao = DaoManager.createDao(connectionSource, Message.class);
                dao.executeRaw("ALTER TABLE `message` ADD COLUMN account_id TEXT;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN account_id TEXT;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN link_id TEXT;");
                dao.executeRaw("ALTER TABLE `attachment` ADD COLUMN geo_id TEXT;");
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN account_id TEXT;");
            }
            if (oldVersion < 18) {
                dao = DaoManager.createDao(connectionSource, Sticker.class);
                UpdateBuilder updateBuilder = dao.updateBuilder();
                updateBuilder.where().eq("network_id", 0);
                // Stickers stored with network_id 0 move to -1; rows with any other value are
                // untouched.
                updateBuilder.updateColumnValue("network_id", -1);
                updateBuilder.update();
            }
            if (oldVersion < 19 && oldVersion >= 13) {
                dao = DaoManager.createDao(connectionSource, Dialog.class);
                // DEFAULT 0 gives rows already in the table 0 for each new flag instead of NULL.
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN is_archive SMALLINT DEFAULT 0;");
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN is_favorite SMALLINT DEFAULT 0;");
                dao.executeRaw("ALTER TABLE `dialog` ADD COLUMN is_silent SMALLINT DEFAULT 0;");
            }
        } catch (SQLException e) {
            // A SQLException is printed and swallowed, so the statements after the failing one are
            // not attempted and the superclass call below still runs.
            e.printStackTrace();
        }
        super.onUpgrade(database, connectionSource, oldVersion, newVersion);
    }

    /**
     * Empties the cached content tables with raw DELETEs through an Account-typed handle; account,
     * user, product and sticker rows survive. Step 4 is its only caller here, and a missing table
     * among those listed makes its DELETE throw, ending the upgrade steps.
     */
    private void clearCache(ConnectionSource connectionSource) throws SQLException {
        Dao dao = DaoManager.createDao(connectionSource, Account.class);
        dao.executeRaw("DELETE FROM album");
        dao.executeRaw("DELETE FROM album_result");
        dao.executeRaw("DELETE FROM attachment");
        dao.executeRaw("DELETE FROM audio");
        dao.executeRaw("DELETE FROM dialog");
        dao.executeRaw("DELETE FROM dialog_result");
        dao.executeRaw("DELETE FROM document");
        dao.executeRaw("DELETE FROM fwdMessage");
        dao.executeRaw("DELETE FROM message");
        dao.executeRaw("DELETE FROM message_result");
        dao.executeRaw("DELETE FROM photo");
        dao.executeRaw("DELETE FROM user_dialog");
        dao.executeRaw("DELETE FROM video");
    }

    public List<User> queryDialogMembers(Dialog dialog, ConnectionSource connectionSource) throws SQLException {
        // The dialog's base id is concatenated into a subquery on user_dialog, so the result holds
        // the users linked through dialog_id to that row. Only _id and uid are selected, so the
        // raw row mapper fills just those fields of each User; a dialog with no links gives an
        // empty list.
        String query = "SELECT user._id, user.uid FROM user WHERE user._id IN (SELECT user_id FROM user_dialog WHERE dialog_id = "
                + dialog.getBaseId() + ")";
        // Step 16 passes in the connection source of the running upgrade.
        Dao<User, ?> userDao = DaoManager.createDao(connectionSource, User.class);
        RawRowMapper<User> userRowMapper = userDao.getRawRowMapper();
        GenericRawResults<User> rawResults = userDao.queryRaw(query, userRowMapper);
        return rawResults.getResults();
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        // Logs the version stored in the opened file before the superclass handles the open.
        LogUtils.log("FlipsDatabaseHelper onOpen " + database.getVersion());
        super.onOpen(database);
    }
}
