package com.wellaren.activity.forum;

import com.transfer.news.live.update.R;

import shared.core.manager.ForumRepository.ActionResult;

/**
 * Posts a new topic, title and text, in the forum ARG_FORUM_ID of the module ARG_MODULE_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_new_topic;
    }

    @Override
    public ActionResult send(String... texts) {
        return appContext.forumRepository.createTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), texts[0], texts[1]);
    }
}
