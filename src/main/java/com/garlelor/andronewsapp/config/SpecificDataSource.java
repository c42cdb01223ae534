/*
 * Holds the base and official site URLs and the analytics tracker id, with the same values as
 * DataSource.
 */
package com.garlelor.andronewsapp.config;

public class SpecificDataSource {
    public static final String _BASEURL = "http://www.site-alpha.example";
    public static final String _OFFICIALURL = "http://www.site-beta.example";

    public static final String GOOGLE_ANALYTICS_TRACKER_ID = "YOUR_GA_TRACKER_ID";
}
