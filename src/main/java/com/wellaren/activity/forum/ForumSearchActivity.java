/*
 * Shows the topics that match a search by passing the launching intent's extras on to a
 * ForumTopicFragment with the display mode set to Search. The fragment fills the window's content,
 * and a picked topic opens through MainActivity.openTopic.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import shared.core.config.ForumEnums.ForumDisplayMode;

/**
 * The topics that match ARG_SEARCH_QUERY in the module ARG_MODULE_ID, under an action bar with Up
 * that lies over the list, as the list's spacer header expects.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the action bar is first used.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // On recreation the fragment manager brings back the existing list.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            // ARG_MODULE_ID and ARG_SEARCH_QUERY pass through unchanged; only the mode is added.
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and returns to the one that started it.
        finish();
        return true;
    }

    @Override
    public void onTopicSelected(Long moduleId, String id, String forumId) {
        MainActivity.openTopic(this, moduleId, id, forumId);
    }
}
