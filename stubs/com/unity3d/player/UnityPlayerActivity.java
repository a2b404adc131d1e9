package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's UnityPlayerActivity (the real one comes with the Unity export): a plain Activity. */
public class UnityPlayerActivity extends Activity {
}
