/*
 * The hook through which a content controller adds its own items to the edit, data and view menus.
 */
package com.ixvara.mementofx.controllers;

import javafx.scene.control.Menu;

/**
 * Implemented by main-window content controllers that add their own items to the main menus.
 * MainController empties the menus before each call.
 */
public interface IMainMenuCustomizer {
    void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu);
}
