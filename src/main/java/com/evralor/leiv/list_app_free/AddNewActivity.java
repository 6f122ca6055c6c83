/*
 * Runs the screen that adds a list entry or edits one, keeping entries in shared preferences. The
 * list itself is one comma-joined string of URL-encoded look-up names, stored under the
 * R.string.letters key in the main preferences file. Each entry's details ("Name", "Date",
 * "Image") live in a separate preferences file whose name is the main file name plus the encoded
 * look-up name. onCreate fills the form from the intent's MESSAGE and COMMAND extras. getImage,
 * onActivityResult and setPic choose and show a picture, and add validates, writes both files and
 * finishes with a result code for the caller.
 */
package com.evralor.leiv.list_app_free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class AddNewActivity extends AppCompatActivity {

    /**
     * Request code passed by getImage; onActivityResult acts only on results carrying this code.
     */
    static final int REQUEST_PICK_IMAGE = 11;

    /**
     * COMMAND extra, or -1 when it is absent. The value 1 switches add into edit behaviour, and 1
     * or 2 makes onCreate prefill the form.
     */
    private int commandToDo;
    /**
     * Starts as the encoded look-up name from the intent. add sets it to null when no rename took
     * place, so a non-null value at the end of an edit means the entry was renamed.
     */
    private String oldLookUpName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new);
        Toolbar toolbar = (Toolbar) findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        String message = intent.getStringExtra("com.example.list_app_free.MESSAGE");
        oldLookUpName = message;
        commandToDo = intent.getIntExtra("com.example.list_app_free.COMMAND", -1);

        SharedPreferences sharedPreferencesData = null;

        // Command 2 always loads the stored details; command 1 loads them only when a name was
        // passed. Any other command takes the else branch, which gives an empty form.
        if(commandToDo == 2 || (commandToDo == 1 && message != null && message.length() > 0)) {
            sharedPreferencesData = getSharedPreferences(getString(R.string.preference_file_key) + message, Context.MODE_PRIVATE);
            String name = sharedPreferencesData.getString("Name", "");
            long longDateFromPref = sharedPreferencesData.getLong("Date", -1);
            final Date date;
            // The missing-key default is -1, so any value of 0 or below counts as no date. In that
            // case the checkbox is cleared and the picker disabled.
            if (longDateFromPref > 0) {
                date = new Date(longDateFromPref);
            }
            else {
                date = new Date();
                CheckBox check = (CheckBox) findViewById(R.id.checkUseDate);
                check.setChecked(false);
                DatePicker datep = (DatePicker) findViewById(R.id.datepick);
                datep.setEnabled(check.isChecked());
            }

            EditText editLookUpName = (EditText) findViewById(R.id.edit_textLookUpName);
            try {
                // The stored name is URL-encoded, so it is decoded for display. If decoding
                // throws, the raw encoded text is shown instead.
                String item_text_decoded = URLDecoder.decode(message, "UTF-8");
                editLookUpName.setText(item_text_decoded);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                editLookUpName.setText(message);
            }

            EditText editName = (EditText) findViewById(R.id.edit_textName);
            editName.setText(name);

            CheckBox checkUseDate = (CheckBox) findViewById(R.id.checkUseDate);
            if (longDateFromPref > 0) {
                checkUseDate.setChecked(true);
                DatePicker datepick = (DatePicker) findViewById(R.id.datepick);
                Calendar calDate = Calendar.getInstance();
                calDate.setTime(date);
                datepick.updateDate(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH));
            }
        }
        else {
            //Limit the length of the look-up name
            int maxLength = 13;
            EditText editLookUpName = (EditText) findViewById(R.id.edit_textLookUpName);
            editLookUpName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }

        // Only command 1 turns the button into Save, retitles the screen and loads the picture.
        // Command 2 prefills the fields but keeps the add wording.
        if (commandToDo == 1 && sharedPreferencesData != null){
            Button buttonAdd = (Button) findViewById(R.id.button1);
            buttonAdd.setText(R.string.buttonsave);
            setTitle(R.string.title_activity_edit);
            String imagePath = sharedPreferencesData.getString("Image", null);

            if (imagePath != null && imagePath.length() > 0) {
                Log.d("imagePath","imagePath "+ imagePath);
                // setPic reads mCurrentPhotoPath, so the path must be set before the call.
                mCurrentPhotoPath = imagePath;
                setPic();
            }
        }
        FoersteActivity.verifyStoragePermissions(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE &&  resultCode == RESULT_OK) {
            if(data != null)
            Log.d("onActivityResult","data is not null");
            // The returned URI is looked up in MediaStore to get a file path, because setPic and
            // add work with plain file paths.
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // Resolves the picked image to a file path through the MediaStore DATA column. Without
            // that column or a path, the current picture stays.
            String picturePath = null;
            try {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
            if (picturePath == null) {
                return;
            }
            mCurrentPhotoPath = picturePath;

            // galleryAddPic only derives storedImagePath. setPic then shows the picture and
            // enables the no-image button.
            galleryAddPic();
            setPic();
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        Log.d("createImageFile","Start");
        // The name follows the pattern JPEG_listApp_yyyyMMdd_HHmmss.jpg in the app's external
        // pictures folder. The method also sets mCurrentPhotoPath as a side effect.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_listApp_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName + ".jpg");

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.d("mCurrentPhotoPath","saving "+mCurrentPhotoPath);
        return image;
    }

    /**
     * Picture path shared by setPic (display) and add (saved as "Image"). It is filled from
     * preferences or the picker, and set to null by noImage.
     */
    String mCurrentPhotoPath;

    private void galleryAddPic() {
        Log.d("mCurrentPhotoPath",mCurrentPhotoPath);
        File f = new File(mCurrentPhotoPath);
        // A path may carry a "file:" prefix. For example, "file:/a/b.jpg" is retried as
        // "/a/b.jpg", and that second form is kept even if it does not exist either.
        if(!f.exists()){
            Log.d("galleryAddPic","File does not exist" + f.getAbsolutePath());
            String s = mCurrentPhotoPath.replace("file:", "");
            f = new File(s);
            if(!f.exists()){
                Log.d("galleryAddPic","File also not exist" + f.getAbsolutePath());
            }
        }
        Uri contentUri = Uri.fromFile(f);
        Log.d("galleryAddPic","URI " + contentUri.getPath());
        storedImagePath = contentUri.getPath();
    }

    String storedImagePath;

    private void setPic() {
        File f = new File(mCurrentPhotoPath);
        // The same "file:" fallback as in galleryAddPic. If neither form exists, the view is left
        // unchanged.
        if(!f.exists()){
            Log.d("add setPic","File not exist"+ f.getAbsolutePath());
            String s = mCurrentPhotoPath.replace("file:", "");
            f = new File(s);
            if(!f.exists()){
                Log.d("add setPic","File also not exist" + f.getAbsolutePath());
                return;
            }

        }
        // Get the dimensions of the View
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The maximum sizes serve only as a guard: if either one is 0, nothing is drawn. The
        // actual output size comes from the fixed 512 width.
        int targetW = imageView.getMaxWidth();
        int targetH = imageView.getMaxHeight();

        Log.d("target",String.format("targetW %d targetH %d",targetW,targetH));
        if (targetW == 0 || targetH == 0){
            return;
        }
        Bitmap bitmap = new BitmapDrawable(getResources(), f.getAbsolutePath()).getBitmap();

        // Scale to a width of 512 keeping the aspect ratio
        double ratio = (512.0 / bitmap.getWidth()) ;
        int targetHeight = (int) (bitmap.getHeight() * ratio);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 512, targetHeight, true);

        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // Other orientations leave the image as is. Rotation follows scaling, so a 90-degree
            // turn yields 384x512.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // The image view and the no-image button are updated only inside the try. If reading
            // EXIF throws, the exception is swallowed and no picture is shown.
            Bitmap rotBitmap = Bitmap.createBitmap(scaled, 0, 0,
                    scaled.getWidth(), scaled.getHeight(),
                    matrix, true);
            imageView.setImageBitmap(rotBitmap);
            Button noImageButton = (Button) findViewById(R.id.noImageButton);
            noImageButton.setEnabled(true);
        }
        catch (Exception e) {}
    }

    //Save
    public void add(View view) {
        //Save list string
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String savedList = sharedPref.getString(getString(R.string.letters), "");
        String[] listItems = savedList.split(",");
        ArrayList<String> listItemArray = new ArrayList<String>(Arrays.asList(listItems));

        // The stored value holds no names at this point, so the list must start empty. Otherwise
        // the empty string would be counted as a name and written back.
        if(savedList.length() == 0){//If spliting a string with no content it will return a 1x1 array with a empty string
            listItemArray = new ArrayList<String>(1);
        }

        EditText editText = (EditText) findViewById(R.id.edit_textLookUpName);
        String message = editText.getText().toString();
        // The check runs on the raw text before encoding. The error is shown in the label above
        // the field and nothing is saved.
        if(message.length() < 2){
            TextView textView = (TextView) findViewById(R.id.text_view_lookup_name);
            String message_string = getString(R.string.lookup_name) + " " + getString(R.string.must_two_chars);
            textView.setText(message_string);
            return;
        }

        String lookUpName;

        try {
            // Encoding turns a comma into %2C and a space into +, so a name cannot break the
            // comma-joined list. It is also safe to append to the preferences file name.
            lookUpName = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            lookUpName = message.replace("/", "").replace("\\", "");
            lookUpName = TextUtils.htmlEncode(lookUpName);
        }

        // Save lookUpName
        // Duplicates are checked on the encoded form. Only an edit may keep its own name.
        if (listItemArray.contains(lookUpName) && !(commandToDo == 1 && lookUpName.equals(oldLookUpName))) {
            TextView textView = (TextView) findViewById(R.id.text_view_lookup_name);
            String message_string = getString(R.string.lookup_name) + " " + getString(R.string.must_be_unique);
            textView.setText(message_string);
            return;
        }
        if (commandToDo != 1) { //If new list item
            // A new entry never counts as a rename, so add finishes with result 1.
            oldLookUpName = null;
            listItemArray.add(lookUpName); // Add to list
        }
        else { //If it is an edit
            // A name missing from the list means the edit renamed the entry: the new name is added
            // and oldLookUpName is kept. A name already present can only be the entry's own name,
            // given the duplicate check above.
            if (!listItemArray.contains(lookUpName)){
                listItemArray.add(lookUpName); // Add to list
            }
            else {
                oldLookUpName = null;
            }
        }

        // ArrayList.toString gives "[a, b]". Stripping the brackets and ", " gives "a,b". Encoded
        // names contain no ", ", so only the separators are touched.
        String commaSepValues = listItemArray.toString();

        commaSepValues = commaSepValues.replace("[","").replace("]","");
        commaSepValues = commaSepValues.replace(", ",",");

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.letters), commaSepValues);

        //Save details

        SharedPreferences sharedPreferencesData = getSharedPreferences(getString(R.string.preference_file_key)+lookUpName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editDet = sharedPreferencesData.edit();

        EditText editName = (EditText) findViewById(R.id.edit_textName);
        String name = editName.getText().toString();
        editDet.putString("Name",name);

        CheckBox checkUseDate = (CheckBox) findViewById(R.id.checkUseDate);
        if (checkUseDate.isChecked()){
            DatePicker datepick = (DatePicker) findViewById(R.id.datepick);
            // The calendar starts at the current moment, so the saved value has the picked day
            // with the current time of day.
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, datepick.getYear());
            date.set(Calendar.MONTH, datepick.getMonth());
            date.set(Calendar.DAY_OF_MONTH, datepick.getDayOfMonth());
            editDet.putLong("Date",date.getTimeInMillis());
        }
        else {
            // Date is removed only when an edit keeps its name, because that file may still hold
            // an old date. For a new or renamed entry nothing is written here.
            if (commandToDo == 1 && oldLookUpName == null) {//Edit that does not change lookupname
                editDet.remove("Date");
            }
        }

        //If there is an image path
        if(mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0){
            File f = new File(mCurrentPhotoPath);
            Log.d("add","f path " + f.getAbsolutePath());
            // The saved value is mCurrentPhotoPath as picked or loaded, not storedImagePath, so it
            // may still carry a "file:" prefix.
            editDet.putString("Image", mCurrentPhotoPath);
        }
        else {
            editDet.remove("Image");
        }


        // Both editors are written with apply, which saves in the background. The details file is
        // queued before the list string.
        editDet.apply();

        editor.apply();
        Log.d("saved commaSep", commaSepValues);
        // Result 3 carries the old encoded name in the MESSAGE extra. That name remains in the
        // saved list and its details file is not touched here, so the caller receives it through
        // this result. Every other save ends with result 1.
        if (commandToDo == 1 && oldLookUpName != null) { //If edit and lookupname not equal
            Intent i = new Intent();
            i.putExtra("com.example.list_app_free.MESSAGE", oldLookUpName);
            setResult(3, i);
            oldLookUpName = null;
        } else {
            Intent i = new Intent();
            setResult(1, i);
        }
        finish();
    }

    public void checkUseDateClicked(View view) {
        CheckBox check = (CheckBox) view;
        DatePicker datep = (DatePicker) findViewById(R.id.datepick);
        // add reads the picker only while the box is checked, so enabling it here keeps the two in
        // step.
        datep.setEnabled(check.isChecked());
    }

    public void getImage(View view) {
        // Opens the system picker for external images; the chosen item returns through
        // onActivityResult under REQUEST_PICK_IMAGE.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , REQUEST_PICK_IMAGE);
    }

    public void noImage(View view){
        // With the path cleared, the next add removes the "Image" key. setPic enables the button
        // again when a picture is shown.
        mCurrentPhotoPath = null;
        ImageView im = (ImageView) findViewById(R.id.imageView);
        im.setImageResource(0);
        im.setImageDrawable(null);
        Button noImageButton = (Button) findViewById(R.id.noImageButton);
        noImageButton.setEnabled(false);
    }
}
