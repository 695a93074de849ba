/*
 * ORMLite link-table row joining one User to one Dialog; the foreign fields are stored as the
 * referenced ids in columns user_id and dialog_id, which queryDialogMembers reads.
 */
package com.cydeno.flipsi.database;

import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.User;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user_dialog")
public class UserDialog {
    public static final String USER_ID_FIELD_NAME = "user_id";
    public static final String DIALOG_ID_FIELD_NAME = "dialog_id";

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(columnName = USER_ID_FIELD_NAME, foreign=true)
    private User user;
    @DatabaseField(columnName = DIALOG_ID_FIELD_NAME, foreign=true)
    private Dialog dialog;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public UserDialog() {
    }

    public UserDialog(User user, Dialog dialog) {
        this.user = user;
        this.dialog = dialog;
    }
}
