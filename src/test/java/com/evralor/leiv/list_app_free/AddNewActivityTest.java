/*
 * Drives AddNewActivity under Robolectric through its three ways of opening: empty from the
 * launcher, edit with command 1 and copy with command 2 of a stored item. Each test seeds
 * SharedPreferences with store(), opens the screen through open(), types into fields and clicks
 * the save button, then reads the results back through list() and prefs(). Each item lives in its
 * own preferences file named by its encoded look-up name, and the list of names is a comma-joined
 * string kept in the file with no suffix. Picture tests write a real JPEG carrying an EXIF turn
 * and check the size of the bitmap shown.
 */
package com.evralor.leiv.list_app_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddNewActivityTest {

    /**
     * Intent extra keys the activity reads; the result intent for a rename also carries the old
     * name under MESSAGE.
     */
    private static final String COMMAND = "com.example.list_app_free.COMMAND";
    private static final String MESSAGE = "com.example.list_app_free.MESSAGE";

    private final Application context = RuntimeEnvironment.getApplication();

    private AddNewActivity open(Intent intent) {
        return Robolectric.buildActivity(AddNewActivity.class, intent).setup().get();
    }

    private AddNewActivity open() {
        return open(new Intent(context, AddNewActivity.class));
    }

    /**
     * Command 1 opens the form to edit an item and command 2 opens it to copy one; message is the
     * item's encoded look-up name.
     */
    private AddNewActivity open(int command, String message) {
        return open(new Intent(context, AddNewActivity.class).putExtra(COMMAND, command).putExtra(MESSAGE, message));
    }

    private SharedPreferences prefs(String lookUpName) {
        // An item's file name is the key string with the encoded look-up name appended, so
        // prefs("") is the file that holds the list itself.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key) + lookUpName, Context.MODE_PRIVATE);
    }

    private String list() {
        // Null when nothing has been stored yet.
        return prefs("").getString(context.getString(R.string.letters), null);
    }

    /**
     * Replaces the whole list with this one name, so a test that needs two names must rewrite the
     * list afterwards. A date of 0 or less writes no Date key, and a null image leaves no Image
     * key, because putString with null removes the key.
     */
    private void store(String lookUpName, String name, long date, String image) {
        prefs("").edit().putString(context.getString(R.string.letters), lookUpName).commit();
        SharedPreferences.Editor details = prefs(lookUpName).edit().putString("Name", name).putString("Image", image);
        (date > 0 ? details.putLong("Date", date) : details).commit();
    }

    /** The message that add() shows above the look-up name. */
    private String notice(int rule) {
        // For example, the text of lookup_name followed by a space and the text of must_be_unique.
        return context.getString(R.string.lookup_name) + " " + context.getString(rule);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A 400x300 JPEG whose EXIF orientation is 6, turned by 90 degrees. */
    private static String jpeg(File file) throws Exception {
        // The path a MediaStore row gives may point into folders that do not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The compressed bitmap carries no orientation, so the tag is added afterwards through
            // ExifInterface.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return file.getPath();
    }

    /**
     * 384x512 has the 3:4 shape of the 300x400 turned picture (both sides are 1.28 times larger),
     * so the screen has applied the EXIF turn rather than showing 400x300. The clear-picture
     * button is enabled only while a picture is shown.
     */
    private static void assertShowsTurnedPicture(Activity activity) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(384, shown.getWidth());
        assertEquals(512, shown.getHeight());
        assertTrue(activity.findViewById(R.id.noImageButton).isEnabled());
    }

    @Test
    public void launcherOpensEmptyAddForm() {
        // The launcher entry resolves to the add screen, so this is how users first reach it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(AddNewActivity.class.getName(), launcher.getComponent().getClassName());
        AddNewActivity activity = open(launcher);

        assertEquals(context.getString(R.string.title_activity_add_new), activity.getSupportActionBar().getTitle());
        Toolbar toolbar = activity.findViewById(R.id.add_toolbar);
        assertEquals(activity.getSupportActionBar().getTitle(), toolbar.getTitle());
        assertEquals(context.getString(R.string.buttonadd), text(activity, R.id.button1));
        type(activity, R.id.edit_textLookUpName, "fourteen chars");
        // "fourteen chars" is 14 characters; the field keeps the first 13.
        assertEquals("fourteen char", text(activity, R.id.edit_textLookUpName));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkUseDate)).isChecked());
        assertTrue(activity.findViewById(R.id.datepick).isEnabled());
        assertNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        assertFalse(activity.findViewById(R.id.noImageButton).isEnabled());
        // A true return means the toolbar menu was inflated.
        assertTrue(activity.onCreateOptionsMenu(toolbar.getMenu()));
    }

    @Test
    public void addAppendsEncodedNameAndWritesDetails() {
        AddNewActivity activity = open();
        // The space and the comma are stored encoded, so the comma that separates names in the
        // list never appears inside a name.
        type(activity, R.id.edit_textLookUpName, "my list,1");
        type(activity, R.id.edit_textName, "Milk");
        ((DatePicker) activity.findViewById(R.id.datepick)).updateDate(2024, Calendar.MAY, 17);
        activity.findViewById(R.id.button1).performClick();

        assertEquals("my+list%2C1", list());
        assertEquals("Milk", prefs("my+list%2C1").getString("Name", null));
        Calendar date = Calendar.getInstance();
        // -1 as the default makes a missing Date key fail the year check.
        date.setTimeInMillis(prefs("my+list%2C1").getLong("Date", -1));
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, date.get(Calendar.MONTH));
        assertEquals(17, date.get(Calendar.DAY_OF_MONTH));
        // Result code 1 tells the caller an item was added or saved under the same name.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        activity = open();
        type(activity, R.id.edit_textLookUpName, "b");
        activity.findViewById(R.id.button1).performClick();
        // A one-character name is refused and the screen stays open.
        assertEquals(notice(R.string.must_two_chars), text(activity, R.id.text_view_lookup_name));
        assertFalse(activity.isFinishing());

        type(activity, R.id.edit_textLookUpName, "bb");
        // The box starts checked, so one click unchecks it and the save writes no Date.
        activity.findViewById(R.id.checkUseDate).performClick();
        activity.findViewById(R.id.button1).performClick();
        // New names are appended after a comma, keeping the earlier entry first.
        assertEquals("my+list%2C1,bb", list());
        assertFalse(prefs("bb").contains("Date"));
        assertFalse(prefs("bb").contains("Image"));
    }

    @Test
    public void addRejectsNameTheListHolds() {
        // The name is stored encoded; typing "my list" encodes to the same string, so the
        // uniqueness check compares encoded forms.
        store("my+list", "Milk", 0, null);
        AddNewActivity activity = open();
        type(activity, R.id.edit_textLookUpName, "my list");
        type(activity, R.id.edit_textName, "Bread");
        activity.findViewById(R.id.button1).performClick();

        assertEquals(notice(R.string.must_be_unique), text(activity, R.id.text_view_lookup_name));
        assertEquals("my+list", list());
        // The refused save must not overwrite the existing item's details.
        assertEquals("Milk", prefs("my+list").getString("Name", null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editUnderSameNameUpdatesDetails() {
        Calendar stored = Calendar.getInstance();
        stored.set(2023, Calendar.MARCH, 9);
        store("my+list", "Milk", stored.getTimeInMillis(), null);
        // The form shows the look-up name decoded, with the plus turned back into a space.
        AddNewActivity activity = open(1, "my+list");

        assertEquals("my list", text(activity, R.id.edit_textLookUpName));
        assertEquals("Milk", text(activity, R.id.edit_textName));
        DatePicker datepick = activity.findViewById(R.id.datepick);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkUseDate)).isChecked());
        assertEquals(2023, datepick.getYear());
        assertEquals(Calendar.MARCH, datepick.getMonth());
        assertEquals(9, datepick.getDayOfMonth());
        assertEquals(context.getString(R.string.buttonsave), text(activity, R.id.button1));
        // Edit mode changes both the button text and the screen title.
        assertEquals(context.getString(R.string.title_activity_edit), activity.getTitle().toString());

        type(activity, R.id.edit_textName, "Oat milk");
        // Unchecking the date box on an edit removes the Date key that was stored before.
        activity.findViewById(R.id.checkUseDate).performClick();
        activity.findViewById(R.id.button1).performClick();
        assertEquals("my+list", list());
        assertEquals("Oat milk", prefs("my+list").getString("Name", null));
        assertFalse(prefs("my+list").contains("Date"));
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void editUnderNewNameReturnsOldName() {
        store("taken", "Bread", 0, null);
        store("old", "Milk", 0, null);
        // Rewrites the list because each store() call left only its own name.
        prefs("").edit().putString(context.getString(R.string.letters), "taken,old").commit();
        AddNewActivity activity = open(1, "old");
        // store() wrote no Date for "old", so the box opens unchecked and the picker disabled.
        assertFalse(((CheckBox) activity.findViewById(R.id.checkUseDate)).isChecked());
        assertFalse(activity.findViewById(R.id.datepick).isEnabled());

        type(activity, R.id.edit_textLookUpName, "taken");
        activity.findViewById(R.id.button1).performClick();
        // Renaming onto a name already in the list is refused and "taken" keeps its details.
        assertEquals(notice(R.string.must_be_unique), text(activity, R.id.text_view_lookup_name));
        assertEquals("Bread", prefs("taken").getString("Name", null));
        assertFalse(activity.isFinishing());

        type(activity, R.id.edit_textLookUpName, "new name");
        activity.findViewById(R.id.button1).performClick();
        // The new name is appended while "old" stays in the list; the result code 3 and the
        // MESSAGE extra hand the old name back to the caller.
        assertEquals("taken,old,new+name", list());
        assertEquals("Milk", prefs("new+name").getString("Name", null));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(3, shadow.getResultCode());
        assertEquals("old", shadow.getResultIntent().getStringExtra(MESSAGE));
    }

    @Test
    public void copySavesPrefilledFormAsNewItem() {
        store("old", "Milk", 0, null);
        // Copy fills the fields from the stored item but keeps the add button text.
        AddNewActivity activity = open(2, "old");
        assertEquals("Milk", text(activity, R.id.edit_textName));
        assertEquals(context.getString(R.string.buttonadd), text(activity, R.id.button1));

        activity.findViewById(R.id.button1).performClick();
        // Saving the copy under the name it came from fails the uniqueness check.
        assertEquals(notice(R.string.must_be_unique), text(activity, R.id.text_view_lookup_name));

        // This name is 21 characters, and the test expects all of them to be kept here, unlike the
        // 13-character cut seen on the launcher form.
        type(activity, R.id.edit_textLookUpName, "a copy longer than 13");
        activity.findViewById(R.id.button1).performClick();
        assertEquals("old,a+copy+longer+than+13", list());
        assertEquals("Milk", prefs("a+copy+longer+than+13").getString("Name", null));
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void dateBoxEnablesPicker() {
        AddNewActivity activity = open();
        CheckBox check = activity.findViewById(R.id.checkUseDate);
        check.performClick();
        assertFalse(activity.findViewById(R.id.datepick).isEnabled());
        check.performClick();
        assertTrue(activity.findViewById(R.id.datepick).isEnabled());
    }

    @Test
    public void pickedPictureShowsTurnedAndIsStored() throws Exception {
        AddNewActivity activity = open();
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.noImageButton).getParent();
        // Clicks the view placed just before the clear-picture button in the same layout, which
        // starts the gallery pick.
        form.getChildAt(form.indexOfChild(activity.findViewById(R.id.noImageButton)) - 1).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(AddNewActivity.REQUEST_PICK_IMAGE, pick.requestCode);

        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        // The inserted row gets a file path from the provider, and a real JPEG is written at that
        // path so the activity can read the picture from it.
        Uri picked = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        try (Cursor cursor = context.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = jpeg(new File(cursor.getString(0)));
        }
        // Feeds the pick result back as if the gallery had returned this row.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertShowsTurnedPicture(activity);

        // A picture that its provider gives no file path for leaves the shown one in place.
        Uri noPath = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Clears the row's file path so the next pick result has none to read.
        row.putNull(MediaStore.Images.Media.DATA);
        context.getContentResolver().update(noPath, row, null, null);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(noPath));
        assertShowsTurnedPicture(activity);

        type(activity, R.id.edit_textLookUpName, "pic");
        activity.findViewById(R.id.button1).performClick();
        // The stored Image value is the file path, not the content URI.
        assertEquals(path, prefs("pic").getString("Image", null));
        // Reopening the item for editing loads the picture from the stored path and applies the
        // same turn again.
        assertShowsTurnedPicture(open(1, "pic"));
    }

    @Test
    public void clearedPictureIsRemovedOnSave() throws Exception {
        // The picture file sits in the cache folder, so no MediaStore row is needed for an edit.
        store("pic", "Milk", 0, jpeg(new File(context.getCacheDir(), "picked.jpg")));
        AddNewActivity activity = open(1, "pic");
        assertTrue(activity.findViewById(R.id.noImageButton).isEnabled());
        // Clearing removes the shown picture and disables the button until a new picture is
        // picked.
        activity.findViewById(R.id.noImageButton).performClick();

        assertNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        assertFalse(activity.findViewById(R.id.noImageButton).isEnabled());
        activity.findViewById(R.id.button1).performClick();
        // Saving after a clear drops the Image key from the item's file.
        assertFalse(prefs("pic").contains("Image"));
    }

    @Test
    public void storagePermissionIsAskedUnlessGranted() {
        AddNewActivity activity = open();
        // Opening the screen without granted permissions requests both storage permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[1]);

        shadowOf(context).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once both are granted, a new screen requests nothing.
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }
}
