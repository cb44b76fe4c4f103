// Stand-in for Intercom's UnreadConversationCountListener: told the number of unread
// conversations.
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadCount);
}
