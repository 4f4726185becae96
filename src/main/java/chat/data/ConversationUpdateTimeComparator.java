/*
 * Orders Conversation objects newest first by getUpdateAt.
 */
package chat.data;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public class ConversationUpdateTimeComparator implements Comparator {

    public ConversationUpdateTimeComparator(MessageDatabase database) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        Conversation first = (Conversation) o1;
        Conversation second = (Conversation) o2;

        // The arguments are swapped to reverse the order: update times 5 and 9 give
        // Long.compare(9, 5) = 1, so 9 sorts first.
        return Long.compare(second.getUpdateAt(), first.getUpdateAt());
    }
}
