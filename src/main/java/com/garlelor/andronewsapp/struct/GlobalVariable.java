/*
 * Lazily created holder, shared across the process, for the app name, screen size and current
 * category id. Every caller of getInstance gets the same object, so a value set in one place is
 * seen by all others.
 */
package com.garlelor.andronewsapp.struct;

public class GlobalVariable {
    private String applicationName;
    private int screenHeight;
    private int screenWidth;
    /**
     * The category id is held as a String. Until their setters run, the strings read null and the
     * screen sizes 0.
     */
    private String currentCategoriesId;

    private static GlobalVariable mInstance = null;

    /**
     * Creates the instance on the first call only; each later call returns that same object.
     */
    public static GlobalVariable getInstance() {
        if(mInstance == null) {
            mInstance = new GlobalVariable();

        }
        return mInstance;
    }

    public String getAppName() {
        return this.applicationName;
    }

    public void setAppName(String applicationName) {
        this.applicationName = applicationName;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public String getCurrentCategoriesId() {
        return this.currentCategoriesId;
    }

    public void setCurrentCategoriesId(String categoriesId) {
        this.currentCategoriesId = categoriesId;
    }
}
