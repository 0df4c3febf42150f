// Stand-in for the game's launcher activity: the game app itself is not part of this project.
// It only gives the notifications' tap target a real class. Compiled for the tests and the start.
package com.zatg.neighbourhood.escapeadventure;

import android.app.Activity;

public class MainActivity extends Activity {
}
