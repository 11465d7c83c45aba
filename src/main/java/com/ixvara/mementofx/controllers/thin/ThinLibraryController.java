/*
 * Turns off library structure editing for the thin build by answering false wherever the base
 * controller asks.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.LibraryController;

/**
 * Library view of the thin build, where library structure, permissions and scripts are not edited
 * from the desktop.
 */
public class ThinLibraryController extends LibraryController {

    @Override
    protected boolean isCanEditLibraryStructure() {
        return false;
    }
}
