package com.torsavo.miasmat.intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.torsavo.miasmat.R;

/**
 * Intents that open MiasMat's pages on the social networks, or a mail to the contact address. The
 * addresses are string resources.
 */
public class ShareIntents {

    public static Intent createEmailIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.mm_contact_email_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mm_contact_email_subject));
        return intent;
    }

    public static Intent createFacebookIntent(Context context) {
        return viewIntent(context, R.string.mm_facebook_uri);
    }

    public static Intent createInstagramIntent(Context context) {
        return viewIntent(context, R.string.mm_instagram_uri);
    }

    public static Intent createBloglovinIntent(Context context) {
        return viewIntent(context, R.string.mm_bloglovin_uri);
    }

    /**
     * Null when the Snapchat app is not installed; the profile page is then left to the caller's
     * "not installed" dialog.
     */
    public static Intent createSnapchatIntent(Context context) {
        String snapchatPackage = context.getString(R.string.mm_snapchat_package);
        try {
            context.getPackageManager().getPackageInfo(snapchatPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        Intent intent = viewIntent(context, R.string.mm_snapchat_uri);
        intent.setPackage(snapchatPackage);
        return intent;
    }

    private static Intent viewIntent(Context context, int uriResId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(uriResId)));
    }
}
