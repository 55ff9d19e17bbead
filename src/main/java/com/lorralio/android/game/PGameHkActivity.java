package com.lorralio.android.game;

import com.lorralio.android.store.PStoreActivity;

// The game's own activity: Android launches it and PGameService's notification reopens it.
public class PGameHkActivity extends PStoreActivity {
}
