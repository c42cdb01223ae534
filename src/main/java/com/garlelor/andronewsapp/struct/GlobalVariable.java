package com.garlelor.andronewsapp.struct;

/**
 * Lazily created process-wide holder for app name, screen size and the current category id.
 */
public class GlobalVariable {
    private String ApplicationName;
    private int ScreenHeight;
    private int ScreenWidth;
    private String CurrentCategoriesId;

    private static GlobalVariable mInstance = null;

    /**
     * The null check and creation are not synchronized, so it relies on callers creating the
     * instance from one thread.
     */
    public static GlobalVariable getInstance() {
        if(mInstance == null) {
            mInstance = new GlobalVariable();

        }
        return mInstance;
    }

    public String getAppName() {
        return this.ApplicationName;
    }

    public void setAppName(String ApplicationName) {
        this.ApplicationName = ApplicationName;
    }

    public int getScreenHeight() {
        return ScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.ScreenHeight = screenHeight;
    }

    public int getScreenWidth() {
        return ScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.ScreenWidth = screenWidth;
    }

    public String getCurrentCategoriesId() {
        return this.CurrentCategoriesId;
    }

    public void setCurrentCategoriesId(String categoriesId) {
        this.CurrentCategoriesId = categoriesId;
    }
}
