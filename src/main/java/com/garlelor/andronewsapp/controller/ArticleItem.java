/*
 * Holds one article's id, title, time and detail text, plus an image given either as a resource id
 * or as a URL depending on which constructor built it; the other image field keeps its default, 0
 * or null.
 */
package com.garlelor.andronewsapp.controller;

public class ArticleItem {
    public int id;
    public String imageUrl;
    public int imageRes;
    public String titleText;
    public String detailText;
    public String timeText;

    public ArticleItem(int id, int image, String title, String time, String detail) {
        this.id = id;

        this.imageRes = image;
        this.titleText = title;
        this.timeText = time;
        this.detailText = detail;
    }

    public ArticleItem(int id, String image, String title, String time, String detail) {
        this.id = id;
        this.imageUrl = image;
        this.titleText = title;
        this.timeText = time;
        this.detailText = detail;
    }
}
