package com.ixlerel.dev552575.app750368;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens app store links. This build is made for Google Play: the Amazon and alternate store
 * branches of the callers are kept for other builds and are off here.
 */
public final class MarketLinks {

    private MarketLinks() {
    }

    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isAlternateMarket() {
        return false;
    }

    /**
     * No alternate store is set up in this build, so there is no URL for it.
     */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        return null;
    }

    /**
     * The app id of a sublink such as "details?id=com.example.app", or "" when it names none.
     */
    public static String getAmazonId(String sublink) {
        int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        start += 3;
        int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start) : sublink.substring(start, end);
    }

    /**
     * Views uri (the store app's link); when no app takes it, views fallbackUrl (the store's web
     * page) instead, and when nothing takes that either, shows a toast.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(fallbackUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
