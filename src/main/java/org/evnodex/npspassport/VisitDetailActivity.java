package org.evnodex.npspassport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Displays details for a visit along with the photos that the user
 * has attached.
 */
@SuppressLint("ValidFragment")
public class VisitDetailActivity extends FragmentActivity {

    /**
     * The two request codes tell the results apart in onActivityResult, so they must stay
     * distinct.
     */
    public static int pickImageRequestCode = 1;
    public static int editVisitRequestCode = 2;
    protected Visit visit;
    /**
     * Stays -1 when the activity is started without extras or without a VisitID.
     */
    private long visitId = -1;

    /**
     * Only RESULT_OK results are acted on. An edit result ends this screen only when its extras
     * contain VisitDeleted. A picked image is scaled, saved and then the grid is rebuilt. Any
     * exception on that path leaves the grid unchanged and is told in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // User deleted this visit, so go back to the previous screen.
            if (requestCode == editVisitRequestCode && data.getExtras().containsKey("VisitDeleted")) {
                finish();
            } else if (requestCode == pickImageRequestCode) {
                Uri uri = data.getData();
                try {
                    savePhoto(scaleBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri)));
                    reloadPhotos();
                } catch (Exception exception) {
                    Toast.makeText(this, "Adding Photo Failed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_detail);
        AppUtils.configureActionBar(this, true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            visitId = extras.getLong("VisitID", -1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_visit_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // AddEditVisitActivity gets the same VisitID with EditVisit set. Its result comes back
            // under editVisitRequestCode.
            case R.id.menu_edit_visit:
                Intent detailIntent = new Intent(this, AddEditVisitActivity.class);
                detailIntent.putExtra("VisitID", visitId);
                detailIntent.putExtra("EditVisit", true);
                startActivityForResult(detailIntent, editVisitRequestCode);
                return true;

            case R.id.menu_share_visit:
                // Shares whatever text the header currently shows, as set by populateHeader.
                TextView visitName = (TextView) findViewById(R.id.visit_title);
                TextView visitDescription = (TextView) findViewById(R.id.visit_description);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, visitName.getText());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, visitDescription.getText());
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));

                return true;
        }

        return false;
    }

    /**
     * Passes both the photo id and its file name to the visit store's deletePhoto, then rebuilds
     * the grid from the store.
     */
    private void deletePhoto(long photoId, String fileName) {

        VisitDbHelper visitDbHelper = ((PassportApplication) getApplication()).getVisitStore();

        visitDbHelper.deletePhoto(photoId, fileName);

        visitDbHelper.listAppFiles();
        reloadPhotos();

    }

    private void savePhoto(Bitmap bitmapImage) {

        // The file on disk is this name plus ".jpg", but the database keeps the bare name.
        // VisitPhotoViewerActivity adds ".jpg" back when it builds the share URI.
        String baseFileName = UUID.randomUUID().toString();
        VisitDbHelper visitDbHelper = ((PassportApplication) getApplication()).getVisitStore();

        // Uncompressed size is used as the space estimate. For example, a 2048x1536 ARGB_8888
        // bitmap needs 8192 x 1536 = 12,582,912 bytes.
        long neededBytes = bitmapImage.getRowBytes() * bitmapImage.getHeight();
        if (AppUtils.getAvailableDiskBytes() > neededBytes) {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;

            FileOutputStream fileOutputStream = null;
            try {

                // Internal storage requires no extra permission, available only to the app.
                fileOutputStream = openFileOutput(baseFileName + ".jpg", Context.MODE_PRIVATE);

                // Writes bitmap image to FileOutputStream
                if (bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)){
                    // The photo row is added only when compress reports success, so a failed write
                    // leaves no record.
                    visitDbHelper.addPhoto(visitId, baseFileName);
                    Toast.makeText(context, "Success!", duration).show();
                } else {
                    Toast.makeText(context, "Compress Failed", duration).show();
                    Log.d("VisitDetailActivity", "Compress Method write result was false.");
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                Toast.makeText(context, "Open File Outpute Failed", duration).show();
                Log.d("VisitDetailActivity", "Error in saving file to disk.");

            }
            finally {
                // Runs whether or not the write succeeded, so an opened stream is always closed.
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                }
                catch (IOException e) {
                    Toast.makeText(context, "Closing File Output Failed", duration).show();
                    Log.d("VisitDetailActivity", "Error in closing file output stream.");
                }
            }
        } else {
            // Shown when free space is not strictly greater than the estimate. Nothing is written
            // in that case.
            InsufficientSpaceDialog insufficientSpaceDialog = new InsufficientSpaceDialog();
            insufficientSpaceDialog.show(getSupportFragmentManager(), "InsufficientDiskSpaceAlertDialog");
        }

        // Free space is logged on every path, including the insufficient-space one.
        AppUtils.logFreeDiskSpace(this);
    }

    private void clearPhotoTint(ImageView view) {

        // Remove the tint from the image.
        view.clearColorFilter();
    }

    /**
     * Halves both sides once when the longer side exceeds 2048. For example, 3000x2000 becomes
     * 1500x1000, while 2048x1000 is returned unchanged because the test is strictly greater.
     */
    private Bitmap scaleBitmap(Bitmap originalImage) {
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();
        int targetSize = 2048;
        Bitmap scaledBitmap;

        // If the bitmap is bigger than our target, scale it down.  Otherwise, just return the original bitmap.
        if ((originalWidth > originalHeight ? originalWidth : originalHeight) > targetSize) {
            // Scale the bitmap down by half.
            scaledBitmap = Bitmap.createScaledBitmap(originalImage, (int) (originalWidth * 0.5f),
                    (int) (originalHeight * 0.5f), false);
        } else {
            scaledBitmap = originalImage;
        }

        return scaledBitmap;
    }

    /**
     * Rebuilds the adapter and both click handlers on every call. Grid position 0 is the add-photo
     * tile, and photos start at position 1.
     */
    private void reloadPhotos() {
        // Get the visit and photo data for this visit.
        visit = ((PassportApplication) getApplication()).getVisitStore().getVisitWithPhotos(visitId);

        // Hook up our adapter and onclick handlers.
        GridView gridView = (GridView) findViewById(R.id.visit_detail_photos_gridview);
        gridView.invalidateViews();
        gridView.setAdapter(new VisitPhotoAdapter(this, visit));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Tapping the first tile opens an image picker. The result arrives in
                // onActivityResult under pickImageRequestCode.
                if (position ==  0 ) {

                    // Let the user pick an image to add to this visit.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, pickImageRequestCode);
                } else {
                    // Launch the VisitPhotoViewerActivity so all photos display in a ViewPager, starting at the selected photo.
                    Intent intent = new Intent(VisitDetailActivity.this, VisitPhotoViewerActivity.class);
                    intent.putExtra("VisitID", visitId);
                    // Subtracting one drops the add-photo tile, so the first photo is number 0 in
                    // the viewer.
                    intent.putExtra("startingPhotoNumber", position-1);
                    startActivity(intent);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Long-pressing the add-photo tile does nothing, but the event is still reported
                // as consumed.
                if (position != 0) {
                    // Confirm deletion, and if confirmed remove image record from DB.

                    // Tint the image to show the user it's selected for deletion.
                    ImageView imageView = (ImageView) v;
                    // Keeps only the red channel and adds 1 to blue. The tint stays until Cancel
                    // calls clearPhotoTint or the grid is rebuilt.
                    imageView.setColorFilter(new LightingColorFilter(0xffff0000, 0x00000001));


                    Photo photo = visit.getPhotos().get(position);

                    // The dialog keeps the view, id and file name so its buttons can act on this
                    // particular tile.
                    EraseImageDialog eraseImageDialog = new EraseImageDialog(imageView, id, photo.getFileName());
                    eraseImageDialog.show(getSupportFragmentManager(), "EraseImageDialog");
                }
                return true;
            }
        });

        populateHeader();
    }

    private void populateHeader() {
        TextView visitName = (TextView) findViewById(R.id.visit_title);
        TextView visitDescription = (TextView) findViewById(R.id.visit_description);

        visitName.setText(visit.getTitle());
        visitDescription.setText(visit.getDescription());
    }

    /**
     * Runs on every resume. This covers the first display after onCreate and every return from the
     * editor, picker or viewer.
     */
    @Override
    public void onResume() {
        // Reload photos that this user has attached to this visit.
        reloadPhotos();

        super.onResume();
    }

    /**
     * Yes passes the stored id and file name to deletePhoto, and Cancel removes the tint. Both
     * buttons cast getActivity() to VisitDetailActivity. The id and file name are kept in the
     * saved state, so a re-created dialog deletes the same photo.
     */
    public static class EraseImageDialog extends DialogFragment {

        private ImageView photoView;
        private long photoId;
        private String photoFileName;

        // Used when the dialog is re-created, after a rotation or a restart of the process.
        public EraseImageDialog() {
        }

        @SuppressLint("ValidFragment")
        public EraseImageDialog(ImageView photoView, long photoId, String photoFileName) {
            this.photoView = photoView;
            this.photoId = photoId;
            this.photoFileName = photoFileName;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putLong("photoId", photoId);
            outState.putString("photoFileName", photoFileName);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                photoId = savedInstanceState.getLong("photoId");
                photoFileName = savedInstanceState.getString("photoFileName");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.visit_menu_delete_photo)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            ((VisitDetailActivity)getActivity()).deletePhoto(photoId, photoFileName);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A re-created dialog has no tile: the rebuilt grid is not tinted.
                            if (photoView != null)
                                ((VisitDetailActivity)getActivity()).clearPhotoTint(photoView);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Shown by savePhoto when the space check fails. OK only closes the dialog.
     */
    public static class InsufficientSpaceDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.visit_menu_insufficient_space)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // No operation.
                        }
                    });
            return builder.create();
        }
    }
}
