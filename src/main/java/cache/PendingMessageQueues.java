/*
 * One static map, shared by the whole program, from userId to a queue of packets;
 * ConcurrentHashMap lets several threads reach it.
 */
package cache;

import protocol.Packet;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/** Packets held back until the info of the user they come from has arrived, by userId. */
public class PendingMessageQueues {

    public static final Map<String, Queue<Packet>> queues = new ConcurrentHashMap<>();
}
