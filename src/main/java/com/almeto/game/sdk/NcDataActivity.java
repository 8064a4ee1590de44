/*
 * Shows a loading screen with the app's icon, name, version and the size of the bundled asset
 * "nc.so", unpacks that asset as a zip archive into the parent of the app's files directory on a
 * worker thread, then opens PvZ2GameActivity. onCreate reads package info, fills the header views
 * through initView(), then init() starts the extraction thread. initData() drives InitDataCallBack
 * in the order start, changeProgress any number of times, then initDataSuccess or initDataFail.
 * View updates from the worker thread are posted through HandlerHelper.runOnUIThread. On success a
 * 3-second countdown fills the bar again, then toMainActivity() stores a flag in SharedPreferences
 * and hands over.
 */
package com.almeto.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almeto.game.sdk.utils.HandlerHelper;
import com.valvizo.PvZ2.PvZ2GameActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NcDataActivity extends Activity {

    /**
     * Used only inside initView() to read the asset's size, and closed there; init() opens its own
     * stream.
     */
    private InputStream inputStream;
    private LinearLayout copyFileLayout;
    private ProgressBar copyFilePb;
    private TextView initDataNameTv, copyFileSizeTv, sizeTv, versionTv, appNameTv;
    private ImageView iconIv;
    private Context mContext;
    private String packageName;
    private Integer versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nc_activity_data);
        mContext = this;
        getPackageNameAndVersion(); //获取包名和版本号

        // View lookup and header filling run on the UI thread, before init() starts the extraction
        // thread that posts to these views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onCreate already runs on the UI thread, so runOnUiThread executes initView() at
                // once rather than queueing it; the views are found before init() starts the
                // worker thread.
                initView();
            }
        });
        init();
    }

    private void initView() {

        copyFileLayout = findViewById(R.id.nc_layout_copy_file); //数据布局
        initDataNameTv = findViewById(R.id.nc_tv_init_data_name);
        copyFilePb = findViewById(R.id.nc_pb_file_copy);
        copyFileSizeTv = findViewById(R.id.nc_tv_copy_file_size);

        iconIv = findViewById(R.id.iv_icon);
        appNameTv = findViewById(R.id.tv_app_name);
        versionTv = findViewById(R.id.tv_version);
        sizeTv = findViewById(R.id.tv_size);

        // Any exception here, such as a missing asset or an icon that is not a BitmapDrawable, is
        // swallowed by the empty catch and leaves the header views after the failing step unset.
        try {
            PackageManager pm = getPackageManager();
            //获取版本信息
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            //获取应用信息
            ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
            Bitmap bitmap = ((BitmapDrawable) applicationInfo.loadIcon(pm)).getBitmap();
            iconIv.setImageBitmap(bitmap);

            String appName = String.valueOf(pm.getApplicationLabel(mContext.getApplicationInfo()));
            appNameTv.setText(appName);

            String version = packageInfo.versionName;
            versionTv.setText("版本：" + version);

            inputStream = mContext.getAssets().open("nc.so");
            // available() on the asset stream gives its byte count, which formatFileSize()
            // renders, e.g. 2097152 becomes "2.00M".
            sizeTv.setText("大小：" + formatFileSize(inputStream.available()));
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Opens a second, independent stream on "nc.so" for extraction; initView() only reads the
     * size from its own.
     */
    private void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // initData() runs entirely on this worker thread, so every callback below is
                    // invoked from it and must post any view work to the UI thread.
                    initData(mContext.getAssets().open("nc.so"), new InitDataCallBack() {
                        @Override
                        public void start() {
                            HandlerHelper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    copyFileLayout.setVisibility(View.VISIBLE);
                                    initDataNameTv.setText("正在解压数据");
                                    copyFileSizeTv.setText("1/1");
                                }
                            });
                        }

                        @Override
                        public void changeProgress(int progress) {
                            setProgressBarProgress(progress);
                        }

                        @Override
                        public void initDataSuccess() {
                            // Holds the screen for 3 seconds after extraction, ticking every 30
                            // ms. The timer needs a Looper, so it is built on the UI thread.
                            HandlerHelper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    new CountDownTimer(3000, 30) {
                                        @Override
                                        public void onTick(long l) {
                                            // l is the milliseconds left, so the bar runs from 0
                                            // to 100 over the 3 seconds: 3000 left gives 0, 1500
                                            // gives 50, 30 gives 99.
                                            int progress = (int) (100L - (l / 30L));
                                            setProgressBarProgress(progress);
                                        }

                                        @Override
                                        public void onFinish() {
                                            // onFinish already runs on the UI thread, so this only
                                            // queues toMainActivity() for the next message loop
                                            // pass.
                                            HandlerHelper.runOnUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toMainActivity();
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            });
                        }

                        @Override
                        public void initDataFail(String msg) {
                            // A failure only shows a toast; the screen stays open and the game
                            // activity is not started.
                            toast(msg);
                        }
                    });
                } catch (Exception e) {
                    // Reached when opening the asset fails, since initData() catches its own
                    // errors.
                    toast("初始化 assets is err：" + e.getMessage());
                }
            }
        }).start();
    }

    private void toMainActivity() {
        // Writes the value 1 under key "NcData-NCSO" in the private preferences file of the same
        // name before the game activity starts.
        SharedPreferences.Editor editor = mContext.getSharedPreferences("NcData-NCSO", Context.MODE_PRIVATE).edit();
        editor.putInt("NcData-NCSO", 1).apply();

        startActivity(new Intent(this, PvZ2GameActivity.class));
        // Finishing removes this screen from the back stack, so Back from the game does not return
        // here.
        finish();
    }

    /**
     * 初始化本地数据
     */
    private void initData(InputStream inputStream, InitDataCallBack initDataCallBack) {
        // Called before any zip reading so the progress layout is visible before the first
        // progress update.
        initDataCallBack.start();
        ZipInputStream zin = new ZipInputStream(inputStream);
        BufferedOutputStream buff = null;
        try {
            ZipEntry ze;
            //获取Assets的流总大小
            long totalSize = Math.max(1, inputStream.available());
            //用于计算写入文件的字节数
            long writtenSize = 0;
            int progress, progressTemp = 0;
            while ((ze = zin.getNextEntry()) != null) {
                String fileName = ze.getName();
                // Entry names are resolved against the app's data directory, the parent of
                // getFilesDir(); an entry "files/a.bin" lands in that directory's "files/a.bin".
                File file = new File(mContext.getFilesDir().getParentFile(), fileName);
                if (ze.isDirectory()) {//判断是否为文件夹
                    if (!file.exists()) {//创建文件夹
                        file.mkdirs();
                    }
                } else {
                    if (!file.getParentFile().exists()) {//判断父目录是否存在
                        file.getParentFile().mkdirs();
                    }
                    //开始写入
                    buff = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] data = new byte[1024];
                    int n;
                    while ((n = zin.read(data, 0, 1024)) > 0) {
                        buff.write(data, 0, n);
                        writtenSize += n;
                        // Percentage of bytes written against the asset's available() size, at
                        // most 100; e.g. 512 of 2048 bytes gives 25.
                        progress = (int) Math.min(100, writtenSize * 100 / totalSize);
                        // Reports only when the whole-number percentage changes, so at most about
                        // 101 updates are posted however large the archive.
                        if (progress != progressTemp) {
                            progressTemp = progress;
                            initDataCallBack.changeProgress(progressTemp);
                        }
                    }
                    buff.close();
                }
            }
            // Reached only after every entry has been read without an exception.
            initDataCallBack.initDataSuccess();
        } catch (Exception e) {
            initDataCallBack.initDataFail(e.getMessage());
        } finally {
            try {
                // Closing the ZipInputStream also closes the asset stream passed in.
                zin.close();
                if (buff != null) buff.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 设置进度条的进度(UI)
     *
     * @param progress 要设置的进度
     */
    private void setProgressBarProgress(final int progress) {
        HandlerHelper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                copyFilePb.setProgress(progress);
            }
        });
    }

    /**
     * initData() calls these from its own thread in the order start, changeProgress, then exactly
     * one of initDataSuccess or initDataFail.
     */
    private interface InitDataCallBack {
        //设置进度条进度
        void changeProgress(int progress);

        void initDataSuccess();

        void initDataFail(String msg);

        void start();
    }

    /**
     * Scales by powers of 1024 with a "#.00" pattern that always prints two decimals and no
     * leading zero: 512 gives "512.00B", 1536 gives "1.50K", 0 gives ".00B".
     */
    public String formatFileSize(long fileS) {//转换文件大小
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Stores the package name and version code from PackageManager; on failure both fields stay
     * null and a toast is shown.
     */
    private void getPackageNameAndVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageName = packageInfo.packageName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            toast("获取包名和版本号出错");
        }
    }

    /**
     * Writes to the error log under tag "GameSdk" and shows the text on screen.
     */
    private void toast(final String string) {
        // Can be called from the worker thread because the Toast itself is posted to the UI
        // thread.
        Log.e("GameSdk", string);
        HandlerHelper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, string, Toast.LENGTH_LONG).show();
            }
        });
    }

}
