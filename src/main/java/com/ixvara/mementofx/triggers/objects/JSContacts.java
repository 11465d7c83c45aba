/*
 * Gives scripts one contact's name, phone and email through the annotated functions. setNext links
 * contacts into a singly linked chain, and next() walks it.
 */
package com.ixvara.mementofx.triggers.objects;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * A contact of a contact field as scripts see it. Several contacts form a chain walked with
 * next(), which gives null after the last one.
 */
public class JSContacts extends ScriptableObject {
    private String name;
    private String phone;
    private String email;
    /**
     * Stays null on the last contact and on a contact never linked, which is how a script sees the
     * end of the chain.
     */
    private JSContacts next;

    /**
     * Leaves every field null, so name(), phone(), email() and next() all return null until values
     * are set.
     */
    public JSContacts() {
    }

    public JSContacts(String name, String phone, String email) {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    public void setNext(JSContacts next) {
        this.next = next;
    }

    @Override
    public String getClassName() {
        return "JSContacts";
    }

    @JSFunction
    public String name() {
        return name;
    }

    @JSFunction
    public String phone() {
        return phone;
    }

    @JSFunction
    public String email() {
        return email;
    }

    @JSFunction
    public JSContacts next() {
        return next;
    }
}
