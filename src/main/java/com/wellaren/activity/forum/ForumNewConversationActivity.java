package com.wellaren.activity.forum;

import com.transfer.news.live.update.R;

import shared.core.manager.ForumRepository.ActionResult;

/**
 * Starts a conversation with a member of the module ARG_MODULE_ID: recipient, title and text.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_new_conversation;
    }

    @Override
    public ActionResult send(String... texts) {
        return appContext.forumRepository.createConversation(moduleId, texts[0], texts[1], texts[2]);
    }
}
