/*
 * Holds one song's details, tags and thumbnails; Serializable so it can be passed whole.
 */
package com.fennotro.wbt;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class Song implements Serializable{
    public String name = "", url = "", tempo = "", strKey = "",  Notes = "";
    public int notesHeight = -1;
    public String time_signature = "", status = "", videoUrl = "", previewUrl = "", version = "", folder = "";
    public boolean dataloaded;
    public ArrayList<String> arrTags = new ArrayList<String>();
    /**
     * Transient, so thumbnails are skipped when serialized and are null after being read back.
     */
    public transient Bitmap imgVid, imgVidp;

}
