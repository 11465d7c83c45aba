/*
 * Contract for code that computes a script field and stores it in an entry.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.db.models.Entry;

/**
 * Calculates one script field of an entry and writes the result into that field of the entry.
 */
public interface IScriptEvaluator {
    void evaluate(Entry entry);
}
