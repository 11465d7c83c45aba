/*
 * Treats a body "error" value as failure: with no JSON body this is false whatever the response
 * code.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.results.MementoResultBase;

/**
 * Result base of the version 3 commands, which report failures as {"error": code} in the body.
 */
public class MementoResultBase3 extends MementoResultBase {

    public boolean isHaveError() {
        return getErrorMessage() != null;
    }
}
