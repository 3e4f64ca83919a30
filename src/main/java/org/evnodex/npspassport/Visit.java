/*
 * Carries one visit's title, description and date in seconds since the epoch, plus a photo list
 * that stays null until setPhotos is called.
 */
package org.evnodex.npspassport;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Visit
{
    private String title, description;
    private long date; // Stored as seconds since Unix epoch.
    private ArrayList<Photo> photos;

    public Visit(String t, String d, long td)
    {
        this.title = t;
        this.description = d;
        this.date = td;
    }

    public String getTitle()
    {
        return title;
    }

    public void setPhotos(ArrayList<Photo> p)
    {
        this.photos = p;
    }

    public String getDescription()
    {
        return description;
    }

    public long getDate()
    {
        return date;
    }

    public ArrayList<Photo> getPhotos()
    {
        // Returns the list itself, not a copy, so a caller that edits it changes this visit.
        return photos;
    }

    public static String formatDate(long date)
    {
        // Seconds are scaled to milliseconds for Date, so 86400 becomes 86400000, and the result
        // is formatted in the default locale's default date style.
        return DateFormat.getDateInstance().format(new Date(date * 1000L));
    }
}
