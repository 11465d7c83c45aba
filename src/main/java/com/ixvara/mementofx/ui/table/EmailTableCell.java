/*
 * A URL link cell for e-mail addresses; a click opens a mailto URI.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

/**
 * Table cell of an e-mail address: the link opens the mail program.
 */
public class EmailTableCell<E> extends URLTableCell<E> {

    @Override
    protected void onLinkClick(String item) {
        URIUtils.openURI("mailto:" + item);
    }
}
