/*
 * Tests the app's ORMLite storage directly through FlipsDatabaseHelper, with no service running.
 * It covers the schema and its version, creating and updating messages with their attachments,
 * finding a dialog's members, and reading messages back through the content provider. setUp makes
 * a fresh helper and has OrmLiteCacheProvider create the tables from the web service's entity
 * classes; tearDown closes the helper after each test. The message and user builders make minimal
 * rows on network 3 in dialog d1 unless a test changes them.
 */
package com.cydeno.flipsi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cydeno.flipsi.database.dao.DialogDao;
import com.cydeno.flipsi.network.FlipsiWebSService;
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
        // The cache provider is not kept; it is built only for the tables it creates in this
        // helper's database.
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
        assertEquals(19, db.getVersion());
        // sqlite_master lists every table; containsAll allows extra tables, and the full list
        // becomes the failure message.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        List<String> names = new ArrayList<>();
        while (tables.moveToNext()) {
            names.add(tables.getString(0));
        }
        tables.close();
        assertTrue(names.toString(), names.containsAll(Arrays.asList(
                "account", "message", "attachment", "dialog", "user", "user_dialog", "photo", "product", "vip")));
    }

    @Test
    public void messageIsStoredWithItsAttachmentsAndUpdatedInPlace() throws Exception {
        Dao<Message, Integer> messageDao = helper.getDao(Message.class);
        Message message = message("m1", "hello");
        Attachment attachment = new Attachment();
        attachment.setAttId("a1");
        attachment.setType(7);
        Link link = new Link();
        link.setLid("l1");
        link.setUrl("https://example.org/");
        attachment.setLink(link);
        message.setAttachs(Arrays.asList(attachment));
        // This one call also stores the attachment and its link, which the later getAttachs and
        // getLink reads depend on.
        messageDao.createOrUpdate(message);

        // the same message id on the same network updates the row
        Message edited = message("m1", "hello again");
        messageDao.createOrUpdate(edited);
        // the same id on another network is another message
        Message other = message("m1", "other network");
        other.setNetworkId(8);
        messageDao.createOrUpdate(other);

        // The mid column holds the message id; two rows must match, the edited one on network 3
        // and the one on network 8, so the edit replaced the first row instead of adding a third.
        List<Message> stored = messageDao.queryForEq("mid", "m1");
        assertEquals(2, stored.size());
        // Row order is not fixed, so the network id picks the network 3 message.
        Message first = stored.get(0).getNetworkId() == 3 ? stored.get(0) : stored.get(1);
        assertEquals("hello again", first.getBody());
        assertEquals(1, first.getAttachs().size());
        Attachment storedAttachment = first.getAttachs().iterator().next();
        assertEquals("a1", storedAttachment.getAttId());
        assertEquals("https://example.org/", storedAttachment.getLink().getUrl());
    }

    @Test
    public void dialogMembersAreFoundByTheirIdsOnTheDialogsNetwork() throws Exception {
        Dao<User, Integer> userDao = helper.getDao(User.class);
        userDao.create(user("u1", 3, "Anna"));
        userDao.create(user("u2", 3, "Boris"));
        // A user u2 also exists on network 8, so a lookup by id alone would give three members
        // instead of two.
        userDao.create(user("u2", 8, "Other network"));
        // getDao is declared to return a generic Dao, so the cast goes through the raw type to
        // reach DialogDao and its queryMembers.
        DialogDao dialogDao = (DialogDao) (Dao) helper.getDao(Dialog.class);
        Dialog dialog = new Dialog();
        dialog.setDialogId("d1");
        dialog.setNetworkId(3);
        // Members are given as a comma-separated list of user ids.
        dialog.setUsersIds("u1,u2");
        dialogDao.createOrUpdate(dialog);

        Dialog stored = dialogDao.queryForEq("did", "d1").get(0);
        // The dialog is read back before querying, and both members must be the network 3 users,
        // not the network 8 user with the same id.
        List<User> members = dialogDao.queryMembers(stored);
        assertEquals(2, members.size());
        for (User member : members) {
            assertEquals(3, member.getNetworkId());
        }
    }

    @Test
    public void contentProviderQueriesTheStoredMessages() throws Exception {
        helper.getDao(Message.class).createOrUpdate(message("m7", "through the provider"));
        // The resolver reaches the app's provider through ProviderContract.Message.CONTENT_URI,
        // with the message id bound to the mid column as an argument.
        Cursor cursor = app.getContentResolver().query(ProviderContract.Message.CONTENT_URI, null,
                "mid = ?", new String[]{"m7"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("through the provider", cursor.getString(cursor.getColumnIndex("body")));
        cursor.close();
    }

    /**
     * Builds a message on network 3 in dialog d1, the network the message test's first rows and
     * the provider test rely on.
     */
    private static Message message(String id, String body) {
        Message message = new Message();
        message.setId(id);
        message.setNetworkId(3);
        message.setDialogId("d1");
        message.setBody(body);
        return message;
    }

    /**
     * Builds a user with only its id, network and first name set, enough for the member lookup.
     */
    private static User user(String uid, int networkId, String name) {
        User user = new User();
        user.setUid(uid);
        user.setNetworkId(networkId);
        user.setFirstName(name);
        return user;
    }
}
