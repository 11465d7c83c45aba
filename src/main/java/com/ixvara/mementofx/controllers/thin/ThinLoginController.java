/*
 * Swaps in a login service whose update check does nothing, and keeps the rest of the base login
 * flow.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.LoginController;

/**
 * Login of the thin build. The build has no update check (see ThinMainController), so a server
 * answer that the client is too old only shows its message.
 */
public class ThinLoginController extends LoginController {

    @Override
    protected LoginService createLoginService(String user, String text) {
        // The user and text arguments are passed through unchanged.
        return new LoginService(user, text) {
            @Override
            protected void checkUpdate() {
            }
        };
    }
}
