package shared.core.data.forum;

import java.util.List;

/**
 * One page of a module's conversations.
 */
public class ConversationPage {
    public List<Conversation> conversations;
}
