package com.wellaren.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

public class ForumNewConversationActivity extends AppCompatActivity {
}
