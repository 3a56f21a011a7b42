package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (Unity is the host engine and is not part of this
 * project). The game's activity derives from it; nothing more is needed by the plug-in.
 */
public class UnityPlayerActivity extends Activity {
}
