// Stand-in for the Unity engine's player view (the engine is a host program, not rebuilt here):
// a plain view in the game's place, with no game running in it.
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(40, 90, 160));
    }
}
