/*
 * When run, loads the image at url with Picasso into the activity's navigation-header logo view,
 * replacing the image it shows there.
 */
package com.dorromex.traceusmon.main;

import com.squareup.picasso.Picasso;

class LogoImageRunnable implements Runnable{

    final String url;
    final MainActivity activity;
    LogoImageRunnable(MainActivity activity, String url){
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        Picasso.get().load(url)
                .into(activity.mLogoMenu);
    }
}
