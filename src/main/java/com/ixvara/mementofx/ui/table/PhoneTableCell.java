/*
 * URLTableCell variant whose link click puts tel: in front of the cell text and opens it.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

/**
 * Table cell of a phone number: the link dials the number.
 */
public class PhoneTableCell<E> extends URLTableCell<E> {

    @Override
    protected void onLinkClick(String item) {
        // No trimming or encoding here; spaces in the number are quoted later by URIUtils.openURI.
        URIUtils.openURI("tel:" + item);
    }
}
