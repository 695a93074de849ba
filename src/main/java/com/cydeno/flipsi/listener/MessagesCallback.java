/*
 * Callback that delivers messages with their related users. The append flag tells the receiver
 * whether to add to its existing data rather than replace it.
 */
package com.cydeno.flipsi.listener;

import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;

import java.util.Collection;

public interface MessagesCallback {
    void onDataLoaded(Collection<Message> messages, Collection<User> users, boolean append);
}
