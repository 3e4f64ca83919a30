/*
 * Holds one photo's caption, stored file name and database row id, and is Serializable so a photo
 * can be passed around as a single object.
 */
package org.evnodex.npspassport;

import java.io.Serializable;

public class Photo implements Serializable
{
	private String title, fileName;
	private long id;

	public Photo (String t, String f)
	{
		title = t;
		fileName = f;
	}
	
	public Photo (String t, String f, long i)
	{
		this(t, f);
		// A photo built with the two-argument constructor keeps id 0.
		id = i;
	}

	public String getTitle ()
	{
		// A null caption reads as empty text here, but toString below prints the raw field, so it
		// can show "null".
		return title == null ? "" : title;
	}

	public void setTitle (String newTitle)
	{
		title = newTitle;
	}

	public String getFileName ()
	{
		return fileName == null ? "" : fileName;
	}
	
	public long getId ()
	{
		return id;
	}
	
	@Override
	public String toString()
	{
		return "ID: " + id + ", Caption: " + title + ", File Name: " + fileName; 
	}
}
