/*
 * Tests the local database without the network. Each test gets a fresh FlipsDatabaseHelper whose
 * schema comes from the web service's entity list, writes entities through ORMLite DAOs and reads
 * them back. The cases check how createOrUpdate matches stored rows by id and network, and how
 * pages of history and dialogs link to stored messages and dialogs. They also check how dialog
 * members are found and that the content provider reads the table the DAOs write. Static builders
 * at the end make the entities, all on network 3 except users, whose network is given.
 */
package com.cydeno.flipsi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cydeno.flipsi.database.dao.DialogDao;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.provider.ProviderContract;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteCacheProvider;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The storage the messaging jobs rest on: schema, DAOs and the content provider. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseLayerTest {

    private Application app;
    private FlipsDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new helper per test, closed again in tearDown, keeps the tests from sharing state.
        helper = new FlipsDatabaseHelper(app);
        // the schema is made as the web service makes it, from its entity list
        new OrmLiteCacheProvider(app, helper, FlipsiWebSService.getEntityClasses());
    }

    @After
    public void tearDown() {
        helper.close();
    }

    @Test
    public void schemaIsCreatedAtVersion19() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // getVersion reads SQLite's user_version, which the helper must set to 19.
        assertEquals(19, db.getVersion());
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        List<String> names = new ArrayList<>();
        while (tables.moveToNext()) {
            names.add(tables.getString(0));
        }
        tables.close();
        // containsAll allows other tables besides the nine required ones.
        assertTrue(names.toString(), names.containsAll(Arrays.asList(
                "account", "message", "attachment", "dialog", "user", "user_dialog", "photo", "product", "vip")));
    }

    @Test
    public void messageIsStoredWithItsAttachmentsAndUpdatedInPlace() throws Exception {
        Dao<Message, Integer> messageDao = helper.getDao(Message.class);
        messageDao.createOrUpdate(withLink(message("m1", "hello"), "a1"));

        // the same message id on the same network updates the row
        Message edited = message("m1", "hello again");
        // The edited copy has no attachments set, yet the checks below find the first one's link
        // still stored.
        messageDao.createOrUpdate(edited);
        // the same id on another network is another message
        Message other = message("m1", "other network");
        other.setNetworkId(8);
        messageDao.createOrUpdate(other);

        List<Message> stored = messageDao.queryForEq("mid", "m1");
        assertEquals(2, stored.size());
        // The order of rows from queryForEq is not fixed, so the network-3 row is picked by its
        // network id.
        Message first = stored.get(0).getNetworkId() == 3 ? stored.get(0) : stored.get(1);
        assertEquals("hello again", first.getBody());
        assertEquals(1, first.getAttachs().size());
        Attachment storedAttachment = first.getAttachs().iterator().next();
        assertEquals("a1", storedAttachment.getAttId());
        assertEquals("https://example.org/", storedAttachment.getLink().getUrl());
    }

    @Test
    public void aMessageThatLeftItsPageAndCameBackKeepsItsAttachment() throws Exception {
        Dao<Message, Integer> messageDao = helper.getDao(Message.class);
        messageDao.createOrUpdate(withLink(message("m2", "with a link"), "a2"));
        // as MessageResultDao drops a message that its page no longer lists
        messageDao.delete(messageDao.queryForEq("mid", "m2").get(0));
        // The same message and attachment ids are stored again after the delete. Exactly one
        // attachment must come back, neither lost with the deleted row nor doubled.
        messageDao.createOrUpdate(withLink(message("m2", "with a link"), "a2"));

        assertEquals(1, messageDao.queryForEq("mid", "m2").get(0).getAttachs().size());
    }

    @Test
    public void aHistoryPageStoredAgainLinksItsNewMessagesToTheStoredPage() throws Exception {
        Dao<MessageResult, Integer> resultDao = helper.getDao(MessageResult.class);
        resultDao.createOrUpdate(historyPage(message("m3", "first")));
        // The second page repeats m3 and adds m4 for the same dialog d1 on network 3, so it must
        // merge into the one stored page.
        resultDao.createOrUpdate(historyPage(message("m3", "first"), message("m4", "second")));

        Message second = helper.getDao(Message.class).queryForEq("mid", "m4").get(0);
        // queryForAll().get(0) expects a single page row, and m4's msgRes must point at it by
        // baseId.
        assertEquals(resultDao.queryForAll().get(0).getBaseId(), second.getMsgRes().getBaseId());
    }

    @Test
    public void aFirstHistoryPageOfAStoredDialogLinksToThatDialog() throws Exception {
        helper.getDao(Dialog.class).createOrUpdate(dialog("d1", 10));
        MessageResult page = historyPage(message("m5", "hello"));
        // The page's dialog is a new, unsaved object with the same id and no baseId of its own.
        // Storing the page must resolve it to the stored dialog row.
        page.setDialog(dialog("d1", 10));
        helper.getDao(MessageResult.class).createOrUpdate(page);

        int stored = helper.getDao(Dialog.class).queryForEq("did", "d1").get(0).getBaseId();
        assertEquals(stored, helper.getDao(MessageResult.class).queryForAll().get(0).getDialog().getBaseId());
    }

    @Test
    public void aDialogsPageDropsOnlyTheDialogsOfItsOwnWindow() throws Exception {
        Dao<DialogResult, Integer> resultDao = helper.getDao(DialogResult.class);
        // Each page holds two dialogs, matching the request count of 2 set in dialogsPage.
        resultDao.createOrUpdate(dialogsPage(dialog("b", 20), dialog("a", 10)));
        // a chat opened with someone new stores its dialog (MessageResultDao)
        helper.getDao(Dialog.class).createOrUpdate(dialog("c", 30));
        // The second page's window spans dates 30 down to 20, so "a", dated 10, lies outside it
        // and must be kept.
        resultDao.createOrUpdate(dialogsPage(dialog("c", 30), dialog("b", 20)));

        // "a" is now on the second page and stays
        assertEquals(3, helper.getDao(Dialog.class).countOf());
    }

    @Test
    public void dialogMembersAreFoundByTheirIdsOnTheDialogsNetwork() throws Exception {
        Dao<User, Integer> userDao = helper.getDao(User.class);
        userDao.create(user("u1", 3, "Anna"));
        userDao.create(user("u2", 3, "Boris"));
        // u2 also exists on network 8, and only the network-3 one may be returned.
        userDao.create(user("u2", 8, "Other network"));
        // The double cast reaches the app's DialogDao behind the generic Dao that the helper
        // returns.
        DialogDao dialogDao = (DialogDao) (Dao) helper.getDao(Dialog.class);
        Dialog dialog = new Dialog();
        dialog.setDialogId("d1");
        dialog.setNetworkId(3);
        // Members are given as a comma-separated list of user ids on the dialog.
        dialog.setUsersIds("u1,u2");
        dialogDao.createOrUpdate(dialog);

        Dialog stored = dialogDao.queryForEq("did", "d1").get(0);
        List<User> members = dialogDao.queryMembers(stored);
        assertEquals(2, members.size());
        for (User member : members) {
            assertEquals(3, member.getNetworkId());
        }
    }

    @Test
    public void contentProviderQueriesTheStoredMessages() throws Exception {
        helper.getDao(Message.class).createOrUpdate(message("m7", "through the provider"));
        // The query goes through the ContentResolver with a selection on mid, so the provider must
        // read the table the DAO wrote.
        Cursor cursor = app.getContentResolver().query(ProviderContract.Message.CONTENT_URI, null,
                "mid = ?", new String[]{"m7"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("through the provider", cursor.getString(cursor.getColumnIndex("body")));
        cursor.close();
    }

    private static Message message(String id, String body) {
        Message message = new Message();
        message.setId(id);
        message.setNetworkId(3);
        message.setDialogId("d1");
        message.setBody(body);
        return message;
    }

    /** The message with one link attachment. */
    private static Message withLink(Message message, String attId) {
        Attachment attachment = new Attachment();
        attachment.setAttId(attId);
        attachment.setType(Attachment.TYPE_LINK);
        Link link = new Link();
        // The link id is derived from the attachment id, so "a1" gives "l-a1".
        link.setLid("l-" + attId);
        link.setUrl("https://example.org/");
        attachment.setLink(link);
        message.setAttachs(Arrays.asList(attachment));
        return message;
    }

    private static MessageResult historyPage(Message... messages) {
        MessageResult page = new MessageResult();
        page.setWithId("d1");
        page.setNetworkId(3);
        // Each history page is for dialog d1 on network 3 with a request count of 20.
        page.setRequestCount(20);
        page.setMessages(Arrays.asList(messages));
        return page;
    }

    private static Dialog dialog(String id, long lastMessageDate) {
        Dialog dialog = new Dialog();
        dialog.setDialogId(id);
        dialog.setNetworkId(3);
        dialog.setLastMessageDate(lastMessageDate);
        return dialog;
    }

    private static DialogResult dialogsPage(Dialog... dialogs) {
        DialogResult page = new DialogResult();
        page.setNetworkId(3);
        page.setRequestCount(2);
        page.setDialogList(Arrays.asList(dialogs));
        return page;
    }

    private static User user(String uid, int networkId, String name) {
        User user = new User();
        user.setUid(uid);
        user.setNetworkId(networkId);
        user.setFirstName(name);
        return user;
    }
}
