package com.wellaren.activity.forum;

import com.transfer.news.live.update.R;

import shared.core.data.forum.ForumData;
import shared.core.manager.ForumRepository.ActionResult;

/**
 * Signs a member in to the module (ARG_MODULE_ID): the name and password are saved for it, then
 * checked by the forum through loadAccount; refused ones are dropped again.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_sign_in;
    }

    @Override
    public ActionResult send(String... texts) {
        ForumData module = appContext.forumRepository.getForumData(moduleId);
        appContext.preferences.saveSignIn(module, texts[0], texts[1]);
        ActionResult result = appContext.forumRepository.loadAccount(moduleId);
        if (!result.Success) {
            appContext.preferences.clearSignIn(module);
        }
        return result;
    }
}
