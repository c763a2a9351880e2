/*
 * Lets game code get a square, cropped picture from the camera or the gallery, saves it as a JPEG,
 * and then reports the saved path to the JavaScript side by evaluating takePhotoSaveResult. init
 * must run first, because it registers the listener and sets the shared Activity and storageDir.
 * dispatchAction records the output location and starts the camera or gallery path, asking for
 * permissions with request code 1 when they are missing. Results come back through the listener: a
 * pick or a capture leads to startCrop, and the crop result leads to saveCroppedBitmap.
 * cameraFileName, storageDir and the output fields carry state between these steps.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import app.media.util.DebugLogger;
import app.media.util.PhotoUtils;

public class PhotoPicker {
    private static PhotoPicker instance;
    /**
     * Static, so every instance shares the Activity set by init; all intents are started from it,
     * so their results arrive at that Activity.
     */
    private static Activity activity;
    private String storageDir;
    private String outputDir = "";
    private String outputFileName = "";
    private String cameraFileName = "";
    private String cropFileName = "crop_img.png";
    /**
     * These three codes tell the results apart in onActivityResult; any other request code is
     * ignored there.
     */
    private final int requestCodePick = 3023;
    private final int requestCodeCamera = 3024;
    private final int requestCodeCrop = 3025;
    private ActivityListener callback;

    public PhotoPicker() {
        this.storageDir = Environment.getExternalStorageDirectory().getPath() + "/Pictures";
        this.callback = new ActivityListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                DebugLogger.log("javaToJs", "[phone] onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);

                // Only RESULT_OK is handled, so a cancelled pick, capture or crop ends the flow
                // silently; the method always returns false.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        switch (requestCode) {
                            case requestCodePick:
                                Uri result = PhotoUtils.getResultUri(activity, data);
                                startCrop(result, 0);
                                break;

                            case requestCodeCamera:
                                // Rebuilds the file that openCamera told the camera to write,
                                // since the capture is read from disk rather than from data.
                                final File cameraFile = new File(storageDir, cameraFileName);
                                //将其文件转变为Uri
                                Uri cameraUri = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", cameraFile);
                                } else {
                                    cameraUri = Uri.fromFile(cameraFile);
                                }
                                startCrop(cameraUri, 1);
                                break;

                            case requestCodeCrop:
                                //如果请求码为裁剪图返回码则进行数据保存
                                Uri cropUri = Uri.fromFile(new File(storageDir, cropFileName));
                                saveCroppedBitmap(cropUri);
                                break;
                        }
                        break;
                }
                return false;
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                boolean isOpenCamera = false;
                boolean isOpenAlbum = false;
                // Code 1 is the one used by showAlbum and showTakePicture. Only index 0 chooses
                // the action: the camera request lists CAMERA first and the album request lists
                // READ_EXTERNAL_STORAGE first, so a grant of the first entry opens the matching
                // screen. Each denied permission only shows a toast.
                if (requestCode == 1) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (i == 0 && permissions[i].equals(Manifest.permission.CAMERA)) {
                                isOpenCamera = true;
                            } else if (i == 0 && permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                isOpenAlbum = true;
                            }
                        } else {
                            Toast.makeText(activity, "权限" + permissions[i] + "申请失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (isOpenCamera) {
                        openCamera();
                    } else if (isOpenAlbum) {
                        openGallery();
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {
            }
        };
    }

    public static PhotoPicker getInstance() {
        if (instance == null) {
            instance = new PhotoPicker();
        }
        return instance;
    }

    private void saveCroppedBitmap(Uri uri) {
        if (uri != null) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at full size; a missing file is only printed and leaves bitmap null, in
                // which case the compress below throws and is caught, so JS is never called.
                options.inSampleSize = 1;
                //设置该项，当图片内存不足时，可及时回收 sdcard-->Bitmap
                options.inPurgeable = true;
                options.inInputShareable = true;
                InputStream input = activity.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(input, null, options);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 保存文件
            File outputFolder = new File(outputDir);
            if (!outputFolder.exists()) {
                // mkdir creates only the last path level; if a parent is missing, the write below
                // fails and is caught.
                outputFolder.mkdir();
            }
            final File outputFile = new File(outputDir, outputFileName);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                // Always written as JPEG at quality 100, whatever extension outputFileName has.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                // runOnGLThread hands the call to the thread the Cocos2d-x script engine uses, and
                // this happens only after the file is fully written and closed.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri fileUri = Uri.fromFile(outputFile);
                        // 转义路径，避免破坏 JS 字符串字面量
                        String escapedPath = fileUri.getPath().replace("\\", "\\\\").replace("'", "\\'");
                        Cocos2dxJavascriptJavaBridge.evalString("takePhotoSaveResult('" + escapedPath + "');");
                    }
                });
            } catch (Exception e) {
                // Any failure here is only printed, and takePhotoSaveResult is not called.
                e.printStackTrace();
            }
        }
    }

    private void startCrop(Uri imageUri, int requestCode) {
        if (imageUri == null) {
            return;
        }
        File cropFile = new File(storageDir, cropFileName);
        Log.e("Photo", "startPhotoZoom paramUri=" + imageUri + ", cropFile=" + cropFile);

        if (cropFile.exists()) {  //如果文件存在,删除它,这样可以保证我们的地址不被占用
            Log.e("Photo", "onActivityResult startPhotoZoom delete cropFile=" + cropFile);
            cropFile.delete();
        }

        //将该文件地址转化为Uri地址
        Uri cropUri = Uri.fromFile(cropFile);
        Log.e("Photo", "startPhotoZoom cropUri=" + cropUri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        // These flags let the crop app read imageUri when it is a content Uri from the
        // FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e("Photo", "startPhotoZoom Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        //X Y轴方向的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 剪切的宽度
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("scale", true);
        // With return-data false the crop app writes to the output Uri instead of returning the
        // bitmap in the result intent, which is why the crop result is read from cropFile.
        intent.putExtra("return-data", false);
        intent.putExtra("output", cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCodeCrop);
    }

    private void showAlbum() {
        // Below API 23 permissions are granted at install, so the gallery opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DebugLogger.log("javaToJs", "showAlbums 1-" + ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    + "-" + ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
            //使用兼容版本
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 如果之前权限被拒绝了, shouldShowRequestPermissionRationale将返回true
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // If the user denied before and a rationale should be shown, only this log
                    // runs: no request is made and the gallery stays closed.
                    DebugLogger.log("javaToJs", "showAlbum 4");
                } else {
                    DebugLogger.log("javaToJs", "showAlbum 5");
                    // READ_EXTERNAL_STORAGE is first in this array, and onRequestPermissionsResult
                    // relies on that to open the gallery.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                DebugLogger.log("javaToJs", "showAlbum 3");
                //打开相册
                openGallery();
            }
        } else {
            DebugLogger.log("javaToJs", "showAlbum 2");
            //打开相册
            openGallery();
        }
    }

    private void showTakePicture() {
        DebugLogger.log("javaToJs", "showTakePicture  0");
        // Only CAMERA is checked here; the storage permissions are requested with it only when
        // CAMERA is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DebugLogger.log("javaToJs", "showTakePicture 1-" + ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    + "-" + ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA));
            //检测Manifest.permission.CAMERA权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                // 如果之前权限被拒绝了, shouldShowRequestPermissionRationale将返回true
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    DebugLogger.log("javaToJs", "showTakePicture 4");
                } else {
                    DebugLogger.log("javaToJs", "showTakePicture 5");
                    // CAMERA comes first so that onRequestPermissionsResult reads its grant as the
                    // camera choice.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            } else {
                DebugLogger.log("javaToJs", "showTakePicture 3");
                //有权限，打开相机
                openCamera();
            }
        } else {
            DebugLogger.log("javaToJs", "showTakePicture 2");
            //Android6.0以下，打开相机
            openCamera();
        }
    }

    private void openCamera() {
        // A fresh name for each capture; the listener rebuilds the same file from cameraFileName
        // when the camera returns.
        cameraFileName = generateFileName();

        DebugLogger.log("javaToJs", "openSysCamera :" + (storageDir + " - " + cameraFileName));
        Intent cameraIntent;
        File cameraFile = new File(storageDir, cameraFileName);
        Uri imgUri = null;
        //调用照相机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DebugLogger.log("javaToJs", "openSysCamera : Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT);
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//跳转到拍照界面的意图
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            //通过FileProvider创建一个content类型的Uri
            imgUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", cameraFile);
        } else {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//跳转到拍照界面的意图
            imgUri = Uri.fromFile(cameraFile);
        }

        // EXTRA_OUTPUT makes the camera save the full image to cameraFile instead of returning a
        // thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        activity.startActivityForResult(cameraIntent, requestCodeCamera);
    }

    private void openGallery() {
        PhotoUtils.ensureDir(storageDir);

        cameraFileName = generateFileName();

        //打开相册的intent
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        //相册的地址
        galleryIntent.setType("image/*");
        // If no app handles ACTION_PICK, nothing is started and no result ever arrives.
        if (galleryIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(galleryIntent, requestCodePick);
        }
    }

    private void registerCallback() {
        CallbackRegistry.register(callback);
    }

    private String generateFileName() {
        // The pattern yyyyMMddHHmmss has one-second resolution, so two calls in the same second
        // return the same name and the second capture overwrites the first.
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return "YOTTAWINIMG" + format.format(new Date()) + ".png";
    }

    public void init(Activity activity) {
        // Each call registers the same callback object again and sets the static activity before
        // storageDir is chosen.
        registerCallback();
        PhotoPicker.activity = activity;
        String storageDir;
        // Up to API 29 the app's own Pictures directory is preferred, falling back to public DCIM
        // and then the external storage root; if all are null the method returns and the
        // constructor's default path stays.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            File externalFilesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (externalFilesDir == null) {
                externalFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (externalFilesDir == null) {
                    externalFilesDir = Environment.getExternalStorageDirectory();
                }
                if (externalFilesDir == null) {
                    return;
                }
            }
            storageDir = externalFilesDir.getPath();
        } else {
            storageDir = Environment.getExternalStorageDirectory().getPath() + "/Pictures";
        }
        this.storageDir = storageDir;
    }

    public void dispatchAction(String outputDir, String outputFileName, String action) {
        // These are stored for saveCroppedBitmap at the end of the flow, so a second
        // dispatchAction before then changes where the pending result is saved.
        this.outputDir = outputDir;
        this.outputFileName = outputFileName;

        PhotoUtils.ensureDir(storageDir);
        // Any other action only stores the output location and creates storageDir.
        switch (action) {
            case "takePhoto":
                showTakePicture();
                break;

            case "selectPhoto":
                showAlbum();
                break;
        }
    }
}
