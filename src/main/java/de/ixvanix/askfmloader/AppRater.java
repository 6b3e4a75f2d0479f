/*
 * Counts app launches in the private "apprater" preferences and, from the third launch once three
 * days have passed since the first recorded one, shows a dialog asking the user to rate the app.
 * The dialog can open the store page, close for now, or opt out by storing "dontshowagain".
 * app_launched must run before showRateDialog, because it sets the static context and APP_TITLE
 * that the dialog's strings read.
 */
package de.ixvanix.askfmloader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

    /**
     * Holds the context from the latest app_launched call; showRateDialog reads its strings and
     * package name from it.
     */
    private static Context context;

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    private static String APP_TITLE;

    public static void app_launched(Context mContext)
    {
        context = mContext;

        APP_TITLE = context.getString(R.string.app_name);

        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        if (prefs.getBoolean("dontshowagain", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();

        // The first launch stores 1, since a missing count reads as 0.
        long launch_count = prefs.getLong("launch_count", 0) + 1;

        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // 0 marks an unset timestamp, so the first counted launch records the current time.
        if (date_firstLaunch == 0)
        {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        if (launch_count >= LAUNCHES_UNTIL_PROMPT)
        {
            // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which fits in an int. For example, three
            // launches within one day show nothing, and a launch three days after the first one
            // shows the dialog.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            {
                showRateDialog(mContext, editor);
            }
        }

        // Commits the count and timestamp even when the dialog is up. The opt-out button later
        // commits through this same editor.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor)
    {
        final Dialog dialog = new Dialog(mContext);

        dialog.setTitle("Rate " + APP_TITLE);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(String.format(context.getString(R.string.rate_app_request), APP_TITLE));
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText(String.format(context.getString(R.string.rate_app_dialog_rate), APP_TITLE));
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Opens the store listing for this app's own package through the market scheme.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(context.getString(R.string.rate_app_dialog_reminder));
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Only closes the dialog; nothing is stored, so the next launch past both
                // thresholds asks again.
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText(context.getString(R.string.rate_app_dialog_no));
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // With a null editor, opting out just closes the dialog and stores nothing.
                if (editor != null)
                {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
