/*
 * Shows the activity_overlap layout and nothing more; it keeps no state or logic of its own.
 */
package kr.co.jalbeza.intervalvideo;

import android.app.Activity;
import android.os.Bundle;

public class OverlapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlap);
    }
}
