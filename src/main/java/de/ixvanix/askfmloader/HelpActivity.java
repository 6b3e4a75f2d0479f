/*
 * Shows the help screen from its layout and reports the create, start and resume times of the
 * activity to the performance trace.
 */
package de.ixvanix.askfmloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.perf.metrics.AppStartTrace;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, so the framework's own creation step falls after this
        // mark.
        AppStartTrace.setLauncherActivityOnCreateTime("de.ixvanix.askfmloader.HelpActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("de.ixvanix.askfmloader.HelpActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("de.ixvanix.askfmloader.HelpActivity");
        super.onStart();
    }
}
