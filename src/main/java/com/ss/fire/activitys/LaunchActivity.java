/*
 * Startup screen that drops duplicate launcher starts, initializes AdManager and deletes the app's
 * external Downloads directory. It then requests five runtime permissions before moving on to
 * MainActivity. Each result is stored in mPermissions, where -2 marks a denial the system will no
 * longer prompt for. The first round of denials shows a dialog that either retries the request or
 * opens app settings; any later result proceeds regardless. initMain runs a one-time statistics
 * setup guarded by a stored flag, then gotoMain starts MainActivity and finishes this activity,
 * and onResume re-checks permissions after a visit to settings.
 */
package com.ss.fire.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.fire.unitybridge.MainActivity;
import com.mdldjj.games.lib_pops.PopLibManager;
import com.ss.fire.Interface.OnAdStatisticsInitCallback;
import com.ss.fire.ad.AdManager;
import com.ss.fire.utils.AdStatisticsHelper;
import com.ss.fire.utils.StoreInfo;
import com.ss.fire.utils.Utils;
import com.ss.fire.views.PermissionsDialog;
import com.umeng.analytics.MobclickAgent;
import com.pelvatia.wdyy.commander.R;

import java.io.File;

public class LaunchActivity extends Activity {

    /**
     * One slot per permissionsStr index holding the last grant result (0 granted, -1 denied) or
     * -2. Slots start at 0, which reads as granted until a result arrives.
     */
    private int[] mPermissions;
    /**
     * Once true, later permission results are ignored, so initMain runs at most once per activity
     * instance.
     */
    private boolean mIsInitMain;

    private static final String[] permissionsStr = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final int PERMISSIONS_REQUEST_CODE = 100;

    private boolean mInited = false;
    /**
     * Set when the user is sent to app settings; onResume consumes it to run the check again.
     */
    private boolean mIsCheckPermissions;
    /**
     * Number of permission results handled before main init. Once it is above 0, any result leads
     * on to initMain.
     */
    private int mPermissionsCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-root activity started as MAIN/LAUNCHER means the app's task already exists;
        // finishing returns the user to it instead of starting over.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        setContentView(R.layout.activity_launch);
        AdManager.Init(this);
        mIsInitMain = false;
        mPermissions = new int[permissionsStr.length];
        mPermissionsCount = 0;

        ImageView imageView = findViewById(R.id.launchimageView);
        if (imageView!=null){
            imageView.setImageResource(R.drawable.app_logo);
        }else{
            Utils.i("imageView==null");
        }
        mInited = false;
        mIsCheckPermissions = false;



        // getExternalFilesDir can return null when external storage is unavailable, hence the null
        // check.
        File downloadDir = LaunchActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null && downloadDir.exists()) {
            // remove the downloads directory with what it holds
            deleteDir(downloadDir);
        }

        // Either requests the permissions or, if all are already held, goes straight to initMain.
        initPermissions();
    }

    private void initMain() {
        // The stored flag is set before the asynchronous init starts, so the statistics setup is
        // attempted only on the first launch that reaches here, whatever its outcome.
        if (!StoreInfo.isPermissionCompleted(getApplicationContext())){
            StoreInfo.setPermissionCompleted(getApplicationContext(),true);
            String channelId = Utils.getChannelId(this);
            AdStatisticsHelper.init(getApplicationContext(),"https://log.stats.example",channelId,"3.00.00", new OnAdStatisticsInitCallback() {
                @Override
                public void onInitResult(boolean success) {
                    if (success) {
                        // Popups are enabled only when the statistics callback reports success.
                        PopLibManager.getInstance().setPopupEnabel(true);
                    }
                }
            });
        }

        mIsInitMain = true;
        gotoMain();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Stays false when grantResults is empty, as with an interrupted request, which leads
            // to the denied branch.
            boolean hasAllGranted = false;
            if (grantResults.length > 0) {
                // Matches by name so each result lands in the permissionsStr slot for that
                // permission.
                for (int i = 0; i < permissions.length; i++) {
                    for (int j = 0; j < permissionsStr.length; j++) {
                        if (TextUtils.equals(permissions[i], permissionsStr[j])) {
                            mPermissions[j] = grantResults[i];
                        }
                    }
                }
                hasAllGranted = true;
                // Indexes permissionsStr and mPermissions by result position, which relies on
                // results arriving in the requested order.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        hasAllGranted = false;
                        // -2 marks a permission denied with "don't ask again"
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(LaunchActivity.this,
                                permissionsStr[i])) {
                            mPermissions[i] = -2;
                        }
                    }
                }
            }

            if (!mIsInitMain) {
                if (hasAllGranted) {
                    initMain();
                } else {
                    // Example: on the first denial mPermissionsCount is 0, so a dialog appears. If
                    // the user retries, the second result sees 1 and proceeds to initMain even if
                    // permissions are still denied.
                    if (mPermissionsCount > 0) {
                        initMain();
                    } else {
                        boolean hasDenied = false;
                        // A plain denial (PERMISSION_DENIED) can still be requested again. If every denial is
                        // "don't ask again", the system will not show its prompt, so the user is
                        // sent to app settings.
                        for (int i = 0; i < mPermissions.length; i++) {
                            if (mPermissions[i] == PackageManager.PERMISSION_DENIED) {
                                hasDenied = true;
                                break;
                            }
                        }
                        if (hasDenied) {
                            PermissionsDialog dialog = new PermissionsDialog(LaunchActivity.this);
                            dialog.setMessage("需要您提供以下权限：设备信息、存储信息、位置信息。").setImageResId(R.drawable.img_shouquanshezhi)
                                    .setTitle("授权设置")
                                    .setSingle(true)
                                    .setOnClickBottomListener(new PermissionsDialog.OnClickBottomListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            dialog.dismiss();
                                            // Re-enters the flow, requesting again only if some
                                            // permission is still missing.
                                            initPermissions();
                                        }

                                        @Override
                                        public void onNegtiveClick() {
                                            // Only dismisses, leaving the launch screen waiting
                                            // with no new request.
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            PermissionsDialog dialog = new PermissionsDialog(LaunchActivity.this);
                            dialog.setMessage("需要您提供以下权限：设备信息、存储信息、位置信息。").setImageResId(R.drawable.img_shouquanshezhi)
                                    .setTitle("授权设置")
                                    .setSingle(true)
                                    .setOnClickBottomListener(new PermissionsDialog.OnClickBottomListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            dialog.dismiss();
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivity(intent);
                                            // Set after leaving for settings so that onResume, on
                                            // the way back, runs initPermissions again.
                                            mIsCheckPermissions = true;
                                        }

                                        @Override
                                        public void onNegtiveClick() {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }
                // Counts each result handled here, including the one that just called initMain.
                mPermissionsCount ++;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause paired in every activity.
        MobclickAgent.onResume(this);
        // Back from the app settings page: check the permissions again
        if (mIsCheckPermissions) {
            mIsCheckPermissions = false;
            initPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化权限
     */
    private void initPermissions() {
        if (lacksPermission()) { //判断设备是否拥有所需权限
            Utils.i("获取权限");
            // The answer arrives in onRequestPermissionsResult under PERMISSIONS_REQUEST_CODE. The
            // full list is requested even if only one permission is missing.
            ActivityCompat.requestPermissions(this, permissionsStr, PERMISSIONS_REQUEST_CODE);// 动态申请权限
        } else {
            Utils.i("已经拥有权限");
            initMain();
        }
    }

    /**
     * 判断是否缺少权限
     */
    public boolean lacksPermission() {
        // Returns true at the first permission that is not granted and false only when all five
        // are granted.
        for (String permission : permissionsStr) {
            if (Utils.CheckSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }

        }
        return false;
    }

    /**
     * Depth-first removal: children are deleted before their directory, since File.delete fails on
     * a non-empty directory. listFiles returns null for plain files, which ends the recursion, and
     * the results of delete are ignored.
     */
    private static void deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    private void gotoMain() {
        // Finishing afterwards keeps the back button from returning to the launch screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

}
