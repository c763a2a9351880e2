/*
 * Drives PhotoPicker through a real AppActivity under Robolectric, playing the system, the camera,
 * a gallery and the crop app by hand. Each test calls dispatchAction, answers the permission
 * request through answerPermissions, then pulls the intents PhotoPicker started from the shadow
 * activity and feeds results back. The order is always request, permission answer, started intent,
 * result. assertCropSavedAndReported checks the end of a full flow: a JPEG file under outputDir
 * and the script line the bridge logged.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.yottawin.fishing.AppActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    private AppActivity activity;
    /**
     * Holds the started-for-result intents and the last permission request made on the activity.
     */
    private ShadowActivity shadow;
    /**
     * The folder passed to dispatchAction; the saved JPEG is expected there under the given name.
     */
    private File outputDir;

    // FileProvider keeps the roots that it first read for the whole run, so every test shares one
    // external storage folder, emptied before each.
    private static final Path EXTERNAL = Paths.get("target", "external").toAbsolutePath();

    @Before
    public void startApp() throws IOException {
        if (Files.exists(EXTERNAL)) {
            try (Stream<Path> paths = Files.walk(EXTERNAL)) {
                // Deepest paths come first, so each folder's files go before the folder itself;
                // File.delete leaves a non-empty folder in place.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL);
        // setup runs create, start and resume, so AppActivity.onCreate has already called
        // PhotoPicker.init before any test body runs.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
        outputDir = new File(activity.getFilesDir(), "out");
    }

    @Test
    public void takePhotoSavesTheCroppedJpegAndTellsTheScript() throws IOException {
        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "a.jpg", "takePhoto");
        assertEquals(Manifest.permission.CAMERA, answerPermissions(true));

        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri cameraUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output Uri must come from the app's FileProvider authority.
        assertEquals("com.yottawin.fishing.provider", cameraUri.getAuthority());
        // The result carries null data, so the crop step is expected to take cameraUri, the Uri
        // given in EXTRA_OUTPUT, as its source.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);

        assertCropSavedAndReported(cameraUri, "a.jpg");
    }

    @Test
    public void selectPhotoPicksFromTheGalleryThenCropsAndSaves() throws Exception {
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "b.jpg", "selectPhoto");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answerPermissions(true));

        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.fromFile(writePng(new File(activity.getFilesDir(), "picked.png")));
        // The picked file's Uri comes back as the result's data, which is where
        // PhotoUtils.getResultUri reads it.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        assertCropSavedAndReported(picked, "b.jpg");
    }

    @Test
    public void selectPhotoWithoutAGalleryStartsNothing() {
        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "b.jpg", "selectPhoto");
        answerPermissions(true);
        // With no activity resolving ACTION_PICK, PhotoPicker starts nothing even after
        // permissions are granted.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void eachDeniedPermissionIsToastedAndNothingOpens() {
        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "a.jpg", "takePhoto");
        answerPermissions(false);
        // Denying every permission the takePhoto request asked for must give three toasts, the
        // latest naming READ_EXTERNAL_STORAGE, and start no camera.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("权限" + Manifest.permission.READ_EXTERNAL_STORAGE + "申请失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void aDueRationaleRequestsNothing() {
        // When a rationale is due for CAMERA, PhotoPicker is expected not to call
        // requestPermissions at all, so no request is recorded.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "a.jpg", "takePhoto");
        assertNull(shadow.getLastRequestedPermission());
    }

    @Test
    public void anotherActionOnlyCreatesStorageDir() {
        File storageDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // An action string that is neither takePhoto nor selectPhoto still makes the Pictures
        // folder under external storage, but asks for nothing and starts nothing.
        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "a.jpg", "nothing");
        assertTrue(storageDir.isDirectory());
        assertNull(shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void aCancelledCameraEndsTheFlow() {
        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "a.jpg", "takePhoto");
        answerPermissions(true);
        // RESULT_CANCELED from the camera must not lead to a crop request.
        shadow.receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void initRunTwiceStillHandlesAResultOnce() {
        // init already ran in onCreate; this second call must not make one camera result get
        // handled twice.
        PhotoPicker.getInstance().init(activity);
        PhotoPicker.getInstance().dispatchAction(outputDir.getPath(), "a.jpg", "takePhoto");
        answerPermissions(true);
        shadow.receiveResult(nextStarted(), Activity.RESULT_OK, null);
        // Takes the one crop request; a second one would mean the result was handled once per
        // init.
        nextStarted();
        assertNull(shadow.getNextStartedActivityForResult());
    }

    // Answers the pending request as the system would, and returns the permission asked first.
    private String answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // PhotoPicker is expected to use request code 1, the same code passed back below.
        assertEquals(1, request.requestCode);
        nextStarted(); // the system's permission screen
        // Left all zero on grant; PERMISSION_GRANTED is 0, so a zeroed array reads as all granted.
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            // Granting in the shadow application also makes later checkSelfPermission calls pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Calling the activity routes the answer through CallbackRegistry to PhotoPicker, as the
        // system would.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, results);
        return request.requestedPermissions[0];
    }

    private Intent nextStarted() {
        // Throws NullPointerException when no intent is queued, so each call here also asserts
        // that one was started.
        return shadow.getNextStartedActivityForResult().intent;
    }

    // Plays the crop app on the crop request, then checks the saved JPEG and the script.
    private void assertCropSavedAndReported(Uri source, String name) throws IOException {
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        // The crop app is expected to write to the Uri in the output extra; its path is used below
        // as a plain file path, so it must be a file Uri.
        Uri cropOutput = crop.getParcelableExtra("output");
        // Plays the crop app by writing a PNG there; the saved file must still come out as JPEG.
        writePng(new File(cropOutput.getPath()));
        shadow.receiveResult(crop, Activity.RESULT_OK, null);

        File saved = new File(outputDir, name);
        byte[] head = new byte[2];
        try (InputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(head));
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so PhotoPicker must have re-encoded the
        // PNG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        // The bridge's evalString logs each script under its TAG; the first one must hand the
        // saved path to takePhotoSaveResult.
        assertEquals("takePhotoSaveResult('" + saved.getPath() + "');",
                ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).get(0).msg);
    }

    private static File writePng(File file) throws IOException {
        // Any small opaque image will do; PNG ignores the quality argument of 100.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file lets callers wrap it in a Uri directly.
        return file;
    }
}
