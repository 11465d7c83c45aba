/*
 * Loads a catalogue of calculation functions from the bundled resource /xml/calc_functions.xml
 * with JAXB and shows it as a two-level tree. Group nodes hold localized group titles, and leaf
 * nodes hold FunctionItem objects. The nested FunctionsRoot, FunctionsGroup and FunctionItem
 * classes mirror the functions, group and f elements of that XML. Selection drives the rest:
 * getSelectedFunction reads the selected tree item, and the description label stays bound to the
 * selected function's text.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

public class PutCalcFunctionDialogController extends BorderPane implements Initializable {
    public Label description;
    public TreeView functionsTree;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The root item has no value and the groups hang directly beneath it, so a selected root,
        // like a selected group, is not a FunctionItem.
        functionsTree.setRoot(new TreeItem());
        FunctionsRoot root = loadFunctions();

        for (FunctionsGroup group : root.groups) {
            TreeItem groupNode = new TreeItem(CommonStrings.getString(group.name));
            functionsTree.getRoot().getChildren().add(groupNode);

            // Leaves hold the FunctionItem itself rather than its name, and the tree shows it
            // through FunctionItem.toString, which returns the name attribute.
            groupNode.getChildren().setAll(group.functions.stream().map(f -> new TreeItem(f)).collect(Collectors.toList()));
        }

        // Recomputed on each selection change; a group, the root or an empty selection yields
        // null, which clears the label.
        description.textProperty().bind(Bindings.createStringBinding(() -> isSelectedFunction().get() ? getSelectedFunction().description : null, functionsTree.getSelectionModel().selectedItemProperty()));
    }

    private FunctionsRoot loadFunctions() {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(FunctionsRoot.class);

            Unmarshaller um = jaxbContext.createUnmarshaller();
            // A JAXBException, for example from malformed XML, is rethrown unchecked and so aborts
            // initialize.
            return (FunctionsRoot) um.unmarshal(getClass().getResourceAsStream("/xml/calc_functions.xml"));
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }



    public ObservableBooleanValue isSelectedFunction() {
        return Bindings.createBooleanBinding(() -> getSelectedFunction() != null, functionsTree.getSelectionModel().selectedItemProperty());
    }

    public FunctionItem getSelectedFunction() {
        // Group items carry String values, so the instanceof check gives null for them as well as
        // for an empty selection.
        return functionsTree.getSelectionModel().getSelectedItem() != null && ((TreeItem)functionsTree.getSelectionModel().getSelectedItem()).getValue() instanceof FunctionItem ? (FunctionItem) ((TreeItem)functionsTree.getSelectionModel().getSelectedItem()).getValue() : null;
    }

    public String getSelectedFunctionTitle() {
        // Precondition: a function must be selected, because getSelectedFunction returns null
        // otherwise and this line then throws a NullPointerException.
        return getSelectedFunction().name;
    }

    @XmlRootElement(name = "functions")
    public static class FunctionsRoot {
        @XmlElement(name = "group")
        private List<FunctionsGroup> groups;
    }

    @XmlRootElement(name = "group")
    public static class FunctionsGroup {
        @XmlAttribute(name = "name")
        private String name;
        @XmlElement(name = "f")
        private List<FunctionItem> functions;
    }

    @XmlRootElement(name = "f")
    public static class FunctionItem {
        @XmlAttribute(name = "name")
        private String name;

        /**
         * The f element's text content becomes the description, while the name comes from its
         * attribute.
         */
        @XmlValue
        private String description;

        @Override
        public String toString() {
            return name;
        }
    }
}
