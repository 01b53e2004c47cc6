/*
 * Builds one instance of each manager when the process starts; screens reach them by casting
 * getApplicationContext(). ConfigManager and Preferences share the private "settings" file, so the
 * theme flag and the per-module sign-ins live together. Fresco is set up before anything else, and
 * the repository is built last, after the other managers.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.transfer.news.live.update.R;

import shared.core.config.ForumEnums.FeedEvent;
import shared.core.data.forum.Conversation;
import shared.core.data.forum.ForumData;
import shared.core.data.forum.ForumListItem;
import shared.core.manager.ForumRepository;

/**
 * The Application: holds the managers that every screen reads.
 */
public class ApplicationContext extends Application {
    public ForumRepository forumRepository;
    public ConfigManager configManager;
    public Preferences preferences;
    public ModuleTracker moduleTracker;
    public ForumSession forumSession;
    public EventTracker eventTracker;
    public BannerManager bannerManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be set up before any of its image views inflate.
        Fresco.initialize(this);
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        configManager = new ConfigManager(this, settings);
        preferences = new Preferences(settings);
        moduleTracker = new ModuleTracker();
        forumSession = new ForumSession();
        eventTracker = new EventTracker();
        bannerManager = new BannerManager();
        forumRepository = new ForumRepository(this);
    }

    /**
     * The theme setting ("dark_theme", light by default) and its colours.
     */
    public static class ConfigManager {
        public final Context context;
        public final SharedPreferences settings;

        public ConfigManager(Context context, SharedPreferences settings) {
            this.context = context;
            this.settings = settings;
        }

        public boolean isDarkTheme() {
            return settings.getBoolean("dark_theme", false);
        }

        public ThemeColors getThemeColors() {
            ThemeColors colors = new ThemeColors();
            // With dark_theme true the dark action bar colour string is used; MainActivity parses
            // the string with Color.parseColor.
            colors.ActionBarBgColor = context.getString(isDarkTheme()
                    ? R.string.theme_dark_action_bar_color : R.string.theme_light_action_bar_color);
            colors.FloatActionButtonBgColor = context.getString(R.string.float_action_button_color);
            return colors;
        }
    }

    public static class ThemeColors {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    /**
     * A module's sign-in as saved by the sign-in screen: guest until one is saved.
     */
    public static class Preferences {
        public final SharedPreferences settings;

        public Preferences(SharedPreferences settings) {
            this.settings = settings;
        }

        public String getAccountType(ForumData module) {
            // A module counts as a member only when a password is saved; saveSignIn and
            // clearSignIn always write or remove the name and password together.
            return getPassword(module) == null ? "guest" : "member";
        }

        public String getAuthType(ForumData module) {
            return getPassword(module) == null ? "none" : "password";
        }

        public String getUserName(ForumData module) {
            // Keys are per module id: module 1 uses "user_1" and "password_1".
            return settings.getString("user_" + module.Id, null);
        }

        public String getPassword(ForumData module) {
            return settings.getString("password_" + module.Id, null);
        }

        public void saveSignIn(ForumData module, String userName, String password) {
            // commit writes synchronously, which suits the sign-in screen, where this runs off the
            // main thread.
            settings.edit().putString("user_" + module.Id, userName)
                    .putString("password_" + module.Id, password).commit();
        }

        public void clearSignIn(ForumData module) {
            settings.edit().remove("user_" + module.Id).remove("password_" + module.Id).commit();
        }
    }

    public static class ModuleTracker {
        public long currentModuleId;

        public void setCurrentModule(long moduleId) {
            currentModuleId = moduleId;
        }
    }

    /**
     * What the user picked last, for the screen that shows it.
     */
    public static class ForumSession {
        /**
         * MainActivity.openTopic and onConversationSelected read these, so a fragment must set
         * them before it calls its listener.
         */
        public ForumListItem selectedItem;
        public Conversation selectedConversation;
    }

    /**
     * Stand-in for the app's analytics, which are not rebuilt here: it logs each event.
     */
    public static class EventTracker {
        public void track(FeedEvent event) {
            // Each event is logged under the tag "EventTracker" by its enum name.
            Log.i("EventTracker", event.name());
        }
    }

    /**
     * Stand-in for the ad banner, which is not rebuilt here: it shows and hides the placeholder
     * view that MainActivity hands it.
     */
    public static class BannerManager {
        /**
         * Stays null until MainActivity.onCreate assigns it; the null checks make calls made
         * before that do nothing.
         */
        public View banner;

        public void showBanner() {
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
        }

        public void hideBanner() {
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
        }
    }
}
