package com.google.firebase.perf.metrics;

/**
 * Stand-in for the performance SDK's start timing: the times are not reported anywhere.
 */
public class AppStartTrace {

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
