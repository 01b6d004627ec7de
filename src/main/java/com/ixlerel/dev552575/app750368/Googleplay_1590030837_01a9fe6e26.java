/*
 * Opens one store page whose path comes from a string resource, and MarketLinks decides the
 * target. An Amazon market gets an app link built from the Amazon id, an alternate market gets its
 * own URL, and otherwise a Google Play market URI is paired with a web URL.
 */
package com.ixlerel.dev552575.app750368;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1590030837_01a9fe6e26 {

    public Googleplay_1590030837_01a9fe6e26(){
    }

    public void runIntent(Context ctx) {
        String sublink = ctx.getApplicationContext().getResources().getString(R.string.Googleplay_1590030837_01a9fe6e26_sublink);

        if (MarketLinks.isAmazonMarket()) {
            String amazonId = MarketLinks.getAmazonId(sublink);
            // With an empty Amazon id no link is opened and a short toast is shown instead.
            if (amazonId.length() > 0) {
                MarketLinks.openLink(ctx, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateMarket()) {
            String url = MarketLinks.getAlternateMarketUrl(ctx, sublink);
            // A null or empty alternate URL opens nothing and shows no message.
            if (url != null && !url.equals(""))
                MarketLinks.openLink(ctx, url, url);
        } else {
            String marketUri = "market://";
            String url = "http://play.google.com/store/";

            if (sublink.startsWith("details?")
                    || sublink.startsWith("developer?"))
                url += "apps/";
            else if (sublink.startsWith("dev?"))
                url = "https://play.google." + "com/store/apps/";
            url += sublink;
            marketUri += sublink;
            MarketLinks.openLink(ctx, marketUri, url);
        }
    }
}
