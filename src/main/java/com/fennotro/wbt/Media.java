/*
 * Holds one media item's text, links, images, button labels and flags as public mutable fields;
 * being Serializable, it can be passed as a serializable extra.
 */
package com.fennotro.wbt;

import java.io.Serializable;

public class Media implements Serializable {
    /**
     * Created when the class loads; it is private and has no accessor here.
     */
    private static Media instance = new Media();

    public int id;

    public String text;
    public String title;
    public String category_id;
    public String scurl;
    public String scimage;
    public String scusername;
    public String yid;
    public String position;
    public String url;
    public String video_thumbnail_image;
    public String isFeatured;
    public String isCustomImage;
    public String btn1url;
    public String btn1text;
    public String btn2url;
    public String btn2text;
    public String btn3url;
    public String btn3text;
    public boolean live;

}
