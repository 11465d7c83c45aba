/*
 * Builds ControlsFX property-sheet items from JavaBeans introspection of the bean's class, so a
 * sheet edits an object through its own getters and setters.
 */
package com.ixvara.mementofx.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.BeanProperty;

public class BeanUtils {

    /**
     * A property sheet item bound to the bean's getter and setter for propertyName, shown under
     * displayName. An unknown property name throws IllegalArgumentException.
     */
    public static PropertySheet.Item createBeanProperty(Object bean, String propertyName, String displayName) {
        try {
            // Names follow JavaBeans rules, e.g. getFontSize and setFontSize give "fontSize"; the
            // match is exact, and the descriptor's display name is replaced before it is wrapped.
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                if (descriptor.getName().equals(propertyName)) {
                    descriptor.setDisplayName(displayName);
                    return new BeanProperty(bean, descriptor);
                }
            }
        } catch (IntrospectionException e) {
            // Both failures surface as IllegalArgumentException, so callers handle a single
            // exception type.
            throw new IllegalArgumentException("Can't inspect " + bean.getClass().getName(), e);
        }
        throw new IllegalArgumentException("No property " + propertyName + " in " + bean.getClass().getName());
    }
}
