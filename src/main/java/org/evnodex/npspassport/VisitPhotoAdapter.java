/*
 * Supplies square thumbnail views for one visit, where position 0 is an add-photo tile and later
 * positions are the visit's photos. The constructor inserts a null at index 0 of the visit's own
 * photo list, so positions match list indexes, and any other holder of that Visit sees the null
 * too.
 */
package org.evnodex.npspassport;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

public class VisitPhotoAdapter extends BaseAdapter
{
	private Context context;
	private Visit visit;

	public VisitPhotoAdapter (Context c, Visit v)
	{

		context = c;
		visit = v;
		ArrayList<Photo> p = visit.getPhotos();
		if (p != null)
			p.add(0, null);

	}

	public int getCount ()
	{
		// With no photo list, only the add tile is counted.
		return visit.getPhotos() != null ? visit.getPhotos().size() : 1;
	}

	public Object getItem (int pos)
	{
		return visit.getPhotos() != null ? visit.getPhotos().get(pos) : null;
	}

	public long getItemId (int pos)
	{
		// The add tile and the no-list case give id 0; other positions give the photo's row id.
		return visit.getPhotos() == null || pos == 0 ? 0 : visit.getPhotos().get(pos).getId();
	}

	public View getView (int pos, View v, ViewGroup p)
	{
		// A new view is built on every call; the recycled view v is not used.
		ImageView view = new ImageView(context);

		int picDim = AppUtils.dpToPx(90, context);

		if (pos == 0)
		{
			view.setImageResource(R.drawable.photo_add);
		}
		else if (visit.getPhotos() != null)
		{
			Photo photo = visit.getPhotos().get(pos);

			// Decodes a thumbnail sized for the 90 dp tile; if decoding returns null the tile
			// stays blank.
			Bitmap thumbnail = AppUtils.decodeSampledBitmap(new File(context.getFilesDir(), photo.getFileName() + ".jpg").toString(), context, picDim, picDim);

			if (thumbnail != null)
				view.setImageBitmap(thumbnail);
		}

		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setLayoutParams(new AbsListView.LayoutParams(picDim, picDim));

		return view;
	}
}
