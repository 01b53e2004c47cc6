package com.wellaren.fragment.forum;

import androidx.fragment.app.Fragment;

public class ForumBrowseFragment extends Fragment {
}
