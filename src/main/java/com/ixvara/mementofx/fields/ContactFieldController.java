/*
 * Shows contact values stored as URIs whose authority equals ContactObject.AUTHORITY, each parsed
 * into a ContactObject whose name, phone and email come from the URI's query parameters.
 * getURIObject and getObjectURI convert between URIs and contacts in both directions.
 * createObjectViewNode renders a contact as a name label above a clickable phone link. For
 * scripts, the field's contacts become a chain of JSContacts objects linked through setNext, and
 * the first one is returned.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.ui.table.ContactTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class ContactFieldController extends ObjectFieldControllerBase<ContactFieldController.ContactObject> {
    public static class ContactObject extends GenericUrl implements ITitledObject {

        public static final String AUTHORITY = "com.ixvara.droidbase.people";

        @Key("n")
        String name;
        @Key("p")
        String phone;
        @Key("e")
        String email;

        public ContactObject(URI encodedUrl) {
            super(encodedUrl);
        }

        /**
         * The contact's name doubles as its display title, and it is null when the URI has no n
         * parameter.
         */
        @Override
        public String getTitle() {
            return name;
        }
    }

    @Override
    public String getTitle() {
        return "field.type.contact";
    }

    @Override
    protected ContactObject getURIObject(URI uri) {
        // URIs with another authority, or with none at all, yield null, because StringUtils.equals
        // returns false against a null authority.
        return isContactUri(uri) ? new ContactObject(uri) : null;
    }

    @Override
    protected Node createObjectViewNode(final EntryField field, final ContactObject obj, Pane parent) {

        Label title = new Label(obj.name);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);

        // HyperlinkLabel turns bracketed text into a link, so the whole phone number becomes
        // clickable; its action hands a tel: URI to URIUtils.openURI.
        HyperlinkLabel phone = new HyperlinkLabel("[" + obj.phone + "]");
        phone.setStyle("-fx-font-size:12;");
        phone.setOnAction((ActionEvent event) -> {
            URIUtils.openURI("tel:" + obj.phone);
        });

        VBox vbox = new VBox(title, phone);

        return vbox;
    }

    @Override
    protected URI getObjectURI(ContactObject obj) {
        // Rebuilds the URI from the base URL plus the current @Key values, the inverse of
        // getURIObject.
        return obj.toURI();
    }

    @Override
    protected ObjectsTableCell<Entry,ContactObject> createTableCell(FieldTemplate field) {
        return new ContactTableCell<>((a,b,c)->{});
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField entryField) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parentPane) {
        return null;
    }

    @Override
    public String getCode() {
        return "ft_contact";
    }

    private boolean isContactUri(URI uri) {
        return StringUtils.equals(uri.getAuthority(), ContactObject.AUTHORITY);
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Each contact becomes a JSContacts that gets the script scope as its parent and prototype
        // source, so script code can use it as a native object.
        List<JSContacts> jsContacts = getObjects(field).stream().
                map(c -> new JSContacts(c.name, c.phone, c.email)).
                peek(j -> ScriptRuntime.setObjectProtoAndParent(j, scope)).
                collect(Collectors.toList());
        // Links each element to its successor and stops one short of the end: for three contacts,
        // i takes the values 0 and 1, giving 0 to 1 to 2 and leaving the last element with no
        // next.
        for (int i = 0; i < jsContacts.size() - 1; i++) {
            jsContacts.get(i).setNext(jsContacts.get(i + 1));
        }

        // Scripts get the head of the chain, or null when the field holds no contacts.
        return jsContacts.size() > 0 ? jsContacts.get(0) : null;
    }
}
