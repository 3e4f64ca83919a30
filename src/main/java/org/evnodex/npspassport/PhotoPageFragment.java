/*
 * One page of the visit photo pager. It shows the photo at pageIndex from
 * VisitPhotoViewerActivity.photos, which must already be filled, along with its caption and the
 * screen-sized bitmap of <fileName>.jpg from the app's files directory. The index travels in the
 * arguments bundle and in the saved state.
 */
package org.evnodex.npspassport;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class PhotoPageFragment extends Fragment {

    private int pageIndex;

    public static PhotoPageFragment newInstance(int pageIndex) {
        PhotoPageFragment fragment = new PhotoPageFragment();
        fragment.setPageIndex(pageIndex);

        Bundle args = new Bundle();
        args.putInt("pageIndex", pageIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        // A saved index takes precedence over the creation arguments, and both hold the value
        // under "pageIndex".
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt("pageIndex");
        } else {
            Bundle args = getArguments();
            pageIndex = args.getInt("pageIndex");
        }

        Photo photo = VisitPhotoViewerActivity.photos.get(pageIndex);
        String id = photo.getFileName();
        String caption = photo.getTitle();

        TextView textview = (TextView) view.findViewById(R.id.photo_caption);
        textview.setText(caption);

        ImageView imageview = (ImageView) view.findViewById(R.id.photo_imageView);
        String filename = new File(getActivity().getFilesDir(), id + ".jpg").toString();
        Bitmap b = AppUtils.loadScreenSizedBitmap(filename, getActivity());
        // If the file cannot be decoded, b is null and the image view keeps its layout content.
        if (b != null) imageview.setImageBitmap(b);

        // Tags the page view with the photo's file name.
        view.setTag(id);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreateView reads this value back when the fragment is recreated.
        outState.putInt("pageIndex", pageIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
