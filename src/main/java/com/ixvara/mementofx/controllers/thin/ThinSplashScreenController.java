/*
 * Runs the base splash setup with the same finish callback, then overwrites the name label with
 * the thin build's name.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.SplashScreenController;
import com.ixvara.resources.CommonStrings;

/**
 * Splash of the thin build, under the thin build's name.
 */
public class ThinSplashScreenController extends SplashScreenController {

    @Override
    public void init(Runnable onLoadFinished) {
        super.init(onLoadFinished);
        appNameLabel.setText(CommonStrings.getString("app_name.thin"));
    }
}
