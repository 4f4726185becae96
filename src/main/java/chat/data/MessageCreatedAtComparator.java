/*
 * Sorts Message objects oldest first by creation time, using server time when it is set and local
 * time otherwise.
 */
package chat.data;

import com.milatro.messaging.Message;

import java.util.Comparator;

public class MessageCreatedAtComparator implements Comparator {

    public MessageCreatedAtComparator(MessageDatabase database) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        Message first = (Message) o1;
        Message second = (Message) o2;
        // Fall back to the local timestamp when the server time is not set
        long firstTime;
        if(first.getCreatedAt()==0){
            firstTime=first.localCreatedAt;
        }else{
            firstTime=first.getCreatedAt();
        }

        long secondTime;
        if(second.getCreatedAt()==0){
            secondTime=second.localCreatedAt;
        }else{
            secondTime = second.getCreatedAt();
        }
        // The order is ascending: a message with createdAt 0 and localCreatedAt 50 sorts before
        // one with createdAt 80.
        return Long.compare(firstTime, secondTime);
    }
}
