/*
 * Shows the photos of one visit as swipeable pages, starting at the index passed as
 * startingPhotoNumber, and lets the user edit or share the current photo's caption. onCreate fills
 * the static photos list from the visit store. Both the pager adapter's page count and the caption
 * dialog read that list by the pager's current index. Page views are found with findViewWithTag
 * using the photo's file name. Sharing hands out a content URI that VisitImageProvider serves.
 */
package org.evnodex.npspassport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Displays all photos a user has added to a visit when they select one to view.
 */
public class VisitPhotoViewerActivity extends FragmentActivity implements Serializable {

	/**
	 * Static, so every instance and the nested dialog share the same list. It is assigned only
	 * when the intent carries extras.
	 */
	public static ArrayList<Photo> photos;
	private int startingPosition = 0;
	private ViewPager photoPager;
    private PhotoPagerAdapter pagerAdapter;
    private TextView captionView;

	/**
	 * Helper class that supplies the photo pages and tracks the focused page's position.
	 */
	private static class PhotoPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		private ArrayList<PhotoPageFragment> fragments = new ArrayList<PhotoPageFragment>(6);
		/**
		 * The last page index reported by onPageScrolled, used only to notice a change of page for
		 * logging.
		 */
		private int position;
        private ViewPager pager;
        private Context context;

		public PhotoPagerAdapter(FragmentActivity fragmentActivity, ViewPager pager, VisitPhotoViewerActivity visitPhotoViewerActivity) {
			super(fragmentActivity.getSupportFragmentManager());
            this.context = fragmentActivity;
            this.pager = pager;
            // The constructor registers the adapter as both the pager's adapter and its
            // page-change listener, so creating it is enough to wire the pager.
            this.pager.setAdapter(this);
            this.pager.setOnPageChangeListener(this);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page receives only its index into photos.
			return PhotoPageFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// The page count follows the static list, so photos must be set before this adapter is
			// attached in its constructor.
			return photos.size();
		}

		@Override
		public void onPageSelected(int selectedPosition) {
		}

		@Override
		public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
			// onPageScrolled fires many times during a drag. Comparing with the stored position
			// logs once each time the first visible page changes.
			if (position != pagePosition) {
                Log.d("VisitPhotoViewerActivity", "PAGE SELECTED. Position: " + pagePosition + " UPDATE CAPTION!!!!");


			}
			position = pagePosition;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_photo_viewer);
        photoPager = (ViewPager) findViewById(R.id.photoViewPager);
        captionView = (TextView) findViewById(R.id.photo_caption);
		AppUtils.configureActionBar(this, true);

		// Get the extras passed in when this activity was created.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The sender passes the grid position minus one, because the grid's first cell is the
			// add-photo tile.
			startingPosition = extras.getInt("startingPhotoNumber", 0);
			long visitId = extras.getLong("VisitID", -1);
			VisitDbHelper visitDbHelper = ((PassportApplication) getApplication()).getVisitStore();
			photos = visitDbHelper.getVisitWithPhotos(visitId).getPhotos();
			// After this call photos holds the loaded list. The caption dialog gets the store
			// again from the application before it writes.
			visitDbHelper.close();
		}
		pagerAdapter = new PhotoPagerAdapter(this, photoPager, this);

		// A negative index, such as 0 - 1, is moved to the first page. ViewPager itself limits an
		// index past the last page to the last page.
		if (startingPosition < 0) {
			startingPosition = 0;
		}
		photoPager.setCurrentItem(startingPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_visit_photo_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_edit_visit_photo_caption:

				EditCaptionDialog editCaptionDialog = new EditCaptionDialog();
				editCaptionDialog.show(getSupportFragmentManager(), "EditCaptionDialog");

				return true;

			case R.id.menu_share_photo:

				// The caption is read from the current page's view, found by its file-name tag, so
				// the shared text matches what that page shows.
				final TextView captionView = (TextView) photoPager.findViewWithTag(photos.get(photoPager.getCurrentItem()).getFileName()).findViewById(R.id.photo_caption);

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/jpeg");
				sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, captionView.getText());
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, captionView.getText());

				int currentItem = photoPager.getCurrentItem();
				String fileName = photos.get(currentItem).getFileName();
				// The last segment is the stored file name plus ".jpg", the same name the photo
				// file was saved under. VisitImageProvider looks that name up in the files
				// directory.
				sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.evnodex.npspassport.VisitImageProvider/" + fileName + ".jpg"));
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));


				return true;
		}
		return false;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    public static class EditCaptionDialog extends DialogFragment {

        private View captionEditView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Captured as final for the button listeners. The listeners read the pager's current
            // item when a button is pressed, not when the dialog was built.
            final VisitPhotoViewerActivity activity = ((VisitPhotoViewerActivity)getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            captionEditView = inflater.inflate(R.layout.dialog_add_edit_photo_caption, null);

            final TextView captionField = (TextView) captionEditView.findViewById(R.id.editCaptionField);
            int currentItem = activity.photoPager.getCurrentItem();
            String currentTitle = photos.get(currentItem).getTitle();
            captionField.setText(currentTitle);
            builder.setView(captionEditView)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Read again at click time, so the caption is saved for the page
                            // showing now.
                            int currentItem = activity.photoPager.getCurrentItem();
                            long photoId = photos.get(currentItem).getId();
                            String newTitle = ((TextView) captionEditView.findViewById(R.id.editCaptionField)).getText().toString();

                            VisitDbHelper visitDbHelper = ((PassportApplication) activity.getApplication()).getVisitStore();
                            // The title is written to the store first and then copied into the
                            // in-memory list and the visible page, so all three agree.
                            visitDbHelper.updatePhotoTitle(photoId, newTitle);

                            // Update the photos array to ensure a refresh will pick up the modified information.
                            photos.get(currentItem).setTitle(newTitle);

                            // Update the caption on the page showing this photo, if it exists.
                            View pageFragment = activity.photoPager.findViewWithTag(photos.get(currentItem).getFileName());
                            // The view is null when no page with this tag is found. The stored and
                            // in-memory titles are updated either way.
                            if (pageFragment != null) {
                                TextView textView = ((TextView) pageFragment.findViewById(R.id.photo_caption));
                                textView.invalidate();
                                textView.setText(newTitle);
                                pageFragment.invalidate();
                            }

                            // Let the pager know its data changed.
                            activity.pagerAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The negative button just cancels, leaving the caption unchanged.
                            EditCaptionDialog.this.getDialog().cancel();
                        }
                    });
            return builder.create();
        }


    }
}
