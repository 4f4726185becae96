package chat.data;

import com.milatro.messaging.Message;

import java.util.Comparator;

public class MessageCreatedAtComparator implements Comparator {

    public MessageCreatedAtComparator(MessageDatabase database) {
    }

    @Override
    public int compare(Object o, Object t1) {
        Message first = (Message) o;
        Message second = (Message) t1;
        // Fall back to the local timestamp when the server time is not set
        long c1It;
        if(first.getCreatedAt()==0){
            c1It=first.f;
        }else{
            c1It=first.getCreatedAt();
        }

        long c2It;
        if(second.getCreatedAt()==0){
            c2It=second.f;
        }else{
            c2It = second.getCreatedAt();
        }
        // Oldest first, by effective time: a message at 100 sorts before one at 250.
        return Long.compare(c1It, c2It);
    }
}
