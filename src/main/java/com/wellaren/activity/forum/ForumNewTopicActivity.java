package com.wellaren.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

public class ForumNewTopicActivity extends AppCompatActivity {
}
