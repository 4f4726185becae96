package app.response;

/**
 * Handles the reply to a conversation-for-users request. It carries the found conversation in
 * listConvs, like a conversation-info reply, or an empty list when there is none.
 */
public class ConversationForUsersHandler extends GetConversationInfoHandler {
}
