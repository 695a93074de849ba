/*
 * ORMLite link-table row joining one User to one MultiUser through the foreign id columns user_id
 * and multiuser_id; upgrade step 13 drops its table along with the cached tables.
 */
package com.cydeno.flipsi.database;

import com.cydeno.flipsi.objects.MultiUser;
import com.cydeno.flipsi.objects.User;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user_multiuser")
public class UserMultiUser {

    public static final String USER_ID_FIELD_NAME = "user_id";
    public static final String MULTIUSER_ID_FIELD_NAME = "multiuser_id";

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(columnName = USER_ID_FIELD_NAME, foreign=true)
    private User user;
    @DatabaseField(columnName = MULTIUSER_ID_FIELD_NAME, foreign=true)
    private MultiUser multiUser;

    /**
     * No-argument constructor that ORMLite uses when it reads rows back.
     */
    public UserMultiUser() {
    }

    public UserMultiUser(User user, MultiUser multiUser) {
        this.user = user;
        this.multiUser = multiUser;
    }
}
