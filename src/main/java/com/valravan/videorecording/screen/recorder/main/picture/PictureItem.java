/*
 * Plain holder for one local picture: an int id, a file path and a date, each with a getter and
 * setter and no checks.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

/**
 * A picture in the local list: its id, where it is stored and when it was taken (in seconds).
 */
public class PictureItem {
    private int id;
    private String path;
    private long date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
