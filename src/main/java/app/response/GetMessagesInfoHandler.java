package app.response;

/**
 * Handles the reply to a messages-info request. It carries the same {convId, msgs} as a message
 * load and is stored and answered the same way.
 */
public class GetMessagesInfoHandler extends MessagesLoadHandler {
}
