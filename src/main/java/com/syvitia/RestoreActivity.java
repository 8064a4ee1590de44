/*
 * Entry screen that makes the helpers on creation, counts one more start, draws the packed
 * background and then decides whether to restore the packed files before starting the configured
 * game activity. All UI changes go through a Handler on the main thread, keyed by message codes:
 * 99 means success, 100 means continue, 101 means failure and 200 means progress. The file work
 * runs on a separate thread that only posts those codes. Both permission callbacks run the whole
 * decision again, so a grant resumes where the missing permission stopped it.
 */
package com.syvitia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class RestoreActivity extends Activity {

    private RestoreUtil restoreUtil = null;
    private ProgressDialog progressDialog = null;
    /**
     * Created while the activity is constructed on the main thread, so this Handler is bound to
     * the main looper. This makes it safe for the worker thread to post dialog and navigation
     * changes here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success shows the tip, closes the progress dialog and moves on. Code 101 only
                // shows the failure tip and stays on this screen.
                case 99:
                    RestoreActivity.this.restoreUtil.tipsSuccess();
                    RestoreActivity.this.progressDialog.dismiss();
                    RestoreActivity.this.nextActivity();
                    break;
                case 100:
                    RestoreActivity.this.nextActivity();
                    break;
                case 101:
                    RestoreActivity.this.restoreUtil.tipsFailed();
                    break;
                case 200:
                    Bundle data = msg.getData();
                    // The keys max_size, file_name and finish_size must match the Bundle that
                    // RestoreUtil sends with code 200 through the handler given to it in init.
                    RestoreActivity.this.progressDialog.setMax(data.getInt("max_size"));
                    RestoreActivity.this.progressDialog.setTitle(data.getString("file_name"));
                    RestoreActivity.this.progressDialog.setCancelable(false);
                    // The horizontal style displays the max and progress values set above.
                    RestoreActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    RestoreActivity.this.progressDialog.setProgress(data.getInt("finish_size"));
                    RestoreActivity.this.progressDialog.show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            UIUtil.fullShow(this);
            init();
            setBackground();
            doRestoreWork();
        } catch (Exception e) {
            e.printStackTrace();
            this.handler.sendEmptyMessage(101);
        }
    }

    private void init() throws Exception {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }

        if (this.restoreUtil == null) {
            // The handler is given to RestoreUtil so that it can post progress and results back to
            // this activity.
            this.restoreUtil = new RestoreUtil(this, this.handler);
        }

        // The start is counted on every creation, before doRestoreWork asks isTargetStartCount, so
        // the current launch is included in the count.
        restoreUtil.addStartCount();
    }

    /**
     * 设置背景图
     */
    private void setBackground() {
        try {
            RelativeLayout layout = new RelativeLayout(this);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // This path has no assets prefix because AssetManager is rooted at the assets folder.
            InputStream background = getAssets().open(this.restoreUtil.getCommonUtil().getFileSelfBackground());
            layout.setBackground(Drawable.createFromStream(background, Config.fileBackgroundName));
            background.close();
            addContentView(layout, relativeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void nextActivity() {
        try {
            // The class name comes from the syvitia.source_start_class meta-data. This screen
            // finishes only after startActivity returns without throwing.
            String className = this.restoreUtil.getCommonUtil().getSourceStartClass();
            this.restoreUtil.getCommonUtil().startActivity(className);
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doRestoreWork() {
        try {
            // The reset is handled before the finished flag is read, so a reset makes the checks
            // below see an unfinished restore.
            if (this.restoreUtil.isResetRestoreFinish()) {
                this.restoreUtil.resetRestoreFinish();
                System.out.println("Reset restore completion flag");
            }
            if (this.restoreUtil.isRestoreFinish()) {
                // Moving on is posted rather than called directly, so nextActivity runs after
                // onCreate has returned. The same applies to the two branches below.
                this.handler.sendEmptyMessageDelayed(100, 50L);
                System.out.println("Restore already completed: continue to game");
            } else if (!this.restoreUtil.isTargetStartCount()) {
                this.handler.sendEmptyMessageDelayed(100, 50L);
                System.out.println("Target start count not reached: continue to game");
            } else if (!this.restoreUtil.hasArchive()) {
                this.handler.sendEmptyMessageDelayed(100, 50L);
                System.out.println("No restore files found: continue to game");
            } else if (!this.restoreUtil.checkPermission()) {
                // Nothing else happens here; the flow resumes from onRequestPermissionsResult or
                // onActivityResult.
                this.restoreUtil.requestPermission();
                System.out.println("Storage permission missing: requesting");
            } else {
                // The restore runs off the main thread and reports only through handler codes 99
                // or 101, because dialog and activity calls must run on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        System.out.println("Restore conditions met: extracting files");

                        try {
                            if (RestoreActivity.this.restoreUtil.doRestore()) {
                                RestoreActivity.this.handler.sendEmptyMessageDelayed(99, 50L);
                            } else {
                                RestoreActivity.this.handler.sendEmptyMessageDelayed(101, 50L);
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.handler.sendEmptyMessage(101);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.restoreUtil.getPermissionsUtil().REQUEST_STORAGE_RESULT) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // On the first denied entry it asks again and stops. If the result arrays are empty,
            // the loop is skipped and doRestoreWork checks the permissions again.
            int pn = permissions.length;
            for (int i = 0; i < pn; ++i) {
                // Any denial asks again, so the restore only continues once every permission is
                // granted.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.restoreUtil.requestPermission();
                    return;
                }

                System.out.println(permissions[i] + ": " + grantResults[i]);
            }

            this.doRestoreWork();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the permission state is read again with checkPermission after
        // returning from the settings screen.
        if (requestCode != this.restoreUtil.getPermissionsUtil().REQUEST_SETTINGS_ACTION) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (this.restoreUtil.checkPermission()) {
            this.doRestoreWork();
        } else {
            // Still missing: shows the permission tip and asks again, which reopens the settings
            // screen on the all-files route.
            this.restoreUtil.tipsPermission();
            this.restoreUtil.requestPermission();
        }
    }
}
