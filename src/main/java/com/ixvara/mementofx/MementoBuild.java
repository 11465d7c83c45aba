/*
 * Holds the running variant in one public static field; it stays STANDARD unless MementoApp.init
 * assigns another value, which a build_type system property can also choose.
 */
package com.ixvara.mementofx;

/**
 * Which variant of the program is running. THIN builds swap some controllers for reduced thin
 * versions (see ThinFXMLLoaderCustomizer). MementoApp sets the type from the "build_type" entry of
 * the bundled app properties before any view is loaded.
 */
public class MementoBuild {

    public enum MementoBuildType {
        STANDARD,
        THIN
    }

    public static MementoBuildType type = MementoBuildType.STANDARD;
}
