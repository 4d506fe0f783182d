/*
 * Builds the "about" screen: contact and social buttons with dark-gray tinted icons, plus the
 * app's version label. Each button's listener builds an intent, mostly through ShareIntents,
 * records an analytics event on the hosting activity, and starts the intent. The buttons differ in
 * how they handle a missing target app: a resolve check for e-mail, a null check with a dialog for
 * Snapchat, an app-then-web fallback for Pinterest. If the version cannot be read, its label is
 * hidden.
 */
package com.torsavo.miasmat.gui.fragments.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.gui.dialogs.ShoppingDialogs;
import com.torsavo.miasmat.intents.ShareIntents;
import com.torsavo.miasmat.util.ColoredDrawables;

public class AboutAppFragment extends  Fragment{

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mm_about_app_fragment, container, false);

        // Captured as final so the click listeners below can use it after onCreateView returns.
        final Context context = getContext();

        // The hosting activity must implement TrackedScreen, or this cast throws when the view is
        // created.
        final TrackedScreen screen = (TrackedScreen) getActivity();

        TextView websiteButton = (TextView) rootView.findViewById(R.id.mm_website_button);
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener sends only the analytics event; it starts no intent itself.
                AnalyticsEvents.sendWebsiteClick(screen);
            }
        });

        ImageButton emailButton = (ImageButton) rootView.findViewById(R.id.mm_email_button);

        // Each icon is tinted dark gray through ColoredDrawables, so every button matches however
        // the source drawables are coloured.
        emailButton.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(), R.drawable.mm_email, R.color.mm_color_dark_gray));

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = ShareIntents.createEmailIntent(context);


                // The event is sent and the activity started only when some installed app can
                // handle the e-mail intent; otherwise the click does nothing at all.
                if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                    AnalyticsEvents.sendContactClick(screen);
                    context.startActivity(emailIntent);
                }
            }
        });

        ImageButton facebookButton = (ImageButton) rootView.findViewById(R.id.mm_facebook_button);

        facebookButton.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(), R.drawable.mm_facebook, R.color.mm_color_dark_gray));

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent facebookIntent = ShareIntents.createFacebookIntent(context);

                // The event is sent before the launch, so it is recorded even if starting the
                // activity then fails.
                AnalyticsEvents.sendFacebookClick(screen);
                startActivity(facebookIntent);
            }
        });

        ImageButton instagramButton = (ImageButton) rootView.findViewById(R.id.mm_instagram_button);

        instagramButton.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(), R.drawable.mm_instagram, R.color.mm_color_dark_gray));

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent instagramIntent = ShareIntents.createInstagramIntent(context);

                AnalyticsEvents.sendInstagramClick(screen);
                startActivity(instagramIntent);
            }
        });

        ImageButton bloglovinButton = (ImageButton) rootView.findViewById(R.id.mm_bloglovin_button);

        bloglovinButton.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(), R.drawable.mm_bloglovin, R.color.mm_color_dark_gray));

        bloglovinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bloglovinIntent = ShareIntents.createBloglovinIntent(context);

                AnalyticsEvents.sendBloglovinClick(screen);
                startActivity(bloglovinIntent);
            }
        });

        ImageButton snapchatButton = (ImageButton) rootView.findViewById(R.id.mm_snapchat_button);

        snapchatButton.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(), R.drawable.mm_snapchat, R.color.mm_color_dark_gray));

        snapchatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent snapchatIntent = ShareIntents.createSnapchatIntent(context);

                // A null intent is treated as "Snapchat not installed" and shown to the user as a
                // dialog naming the app, with no analytics event.
                if (snapchatIntent == null) {
                    ShoppingDialogs.showAppNotInstalledDialog(context, context.getString(R.string.mm_about_app_snapchat_name));
                } else {
                    AnalyticsEvents.sendSnapchatClick(screen);
                    // The intent is wrapped in a chooser titled "Open Snapchat", so the system
                    // shows a picker instead of launching directly.
                    startActivity(Intent.createChooser(snapchatIntent, "Open Snapchat"));
                }
            }
        });

        ImageButton pinterestButton = (ImageButton) rootView.findViewById(R.id.mm_pinterest_button);

        pinterestButton.setImageDrawable(ColoredDrawables.getColoredDrawable(getContext(), R.drawable.mm_pinterest, R.color.mm_color_dark_gray));

        pinterestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent once per click, before either launch attempt, so the app and web paths
                // count the same.
                AnalyticsEvents.sendPinterestClick(screen);

                // The app URI is tried first; if starting it throws, for example because nothing
                // handles that URI, the web URI is opened instead.
                try {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.mm_pinterest_app_uri)));
                    startActivity(appIntent);
                } catch (Exception e) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.mm_pinterest_web_uri)));
                    startActivity(webIntent);
                }

            }
        });

        // set version number
        TextView versionNumber = (TextView) rootView.findViewById(R.id.mm_about_app_version);

        try {
            // Reads the installed package's own info with no extra flags to get its version name.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            // The leading resource text is joined directly to the version name, so with a leading
            // "Version " and a version "1.2" the label reads "Version 1.2".
            versionNumber.setText(getContext().getResources().getString(R.string.mm_about_app_version_leading) + version);
        } catch (Exception e) {
            // Any failure while reading the version hides the label instead of showing partial
            // text.
            versionNumber.setVisibility(View.GONE);
        }


        return rootView;
    }
}
