/*
 * Shows the mini game screen and plays one sound through the shared SoundManager instance, which
 * is kept in a static field that other code can reach.
 */
package net.telroza.wifiautoonoff;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.telroza.wifiautoonoff.other.SoundManager;

public class MiniGame extends AppCompatActivity {

    Context ctx;
    public static SoundManager sm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mini_coordlayout);
        ctx = this;

     // The instance is fetched with getInstance instead of being constructed here.
     sm = SoundManager.getInstance(this);

        sm.playSound(SoundManager.PIANO_3);

    }
}
