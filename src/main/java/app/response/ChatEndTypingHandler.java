package app.response;

/**
 * Handles the reply to an end-typing request: a plain status reply, like the begin-typing one.
 */
public class ChatEndTypingHandler extends StatusResponseHandler {
}
