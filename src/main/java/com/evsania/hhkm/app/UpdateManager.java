package com.evsania.hhkm.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.evsania.hhkm.app.request.SingletonRequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the web service for the newest version of this app and, when it is newer than this one and
 * the user agrees, downloads its APK to external storage and hands it to the installer. It runs
 * before anyone logs in, so it sends plain requests, not through RequestController's session queue.
 */
public class UpdateManager {
    private static final String REQUEST_TAG = UpdateManager.class.getSimpleName();
    // MainActivity checks at both onCreate and onResume: the notice is shown once at a time for the
    // activity that shows it, and a recreated activity (a rotation) asks again.
    private static AlertDialog mNoticeDialog;
    private static Context mNoticeContext;
    private final Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    public void checkUpdateInfo() {
        String url = Configuration.WEB_HOST + "/plus/AppVersion?appId=" + Configuration.PACKAGE_NAME;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("versionCode") > Configuration.VERSION_CODE) {
                        showNoticeDialog(jsonObject.getString("versionName"), jsonObject.getString("fileName"));
                    }
                } catch (JSONException e) {
                    Log.e(REQUEST_TAG, "version info: " + response, e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(REQUEST_TAG, "version info: " + error, error);
            }
        });
        request.setTag(REQUEST_TAG);
        SingletonRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    private void showNoticeDialog(String versionName, final String fileName) {
        if (mNoticeDialog != null && mNoticeDialog.isShowing() && mNoticeContext == mContext) {
            return;
        }
        mNoticeContext = mContext;
        mNoticeDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_update)
                .setMessage(mContext.getString(R.string.msg_update_found) + " " + versionName)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadApk(fileName);
                    }
                })
                .setNegativeButton(R.string.btn_no, null)
                .show();
    }

    private void downloadApk(String fileName) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The update is offered again on the next resume, once the permission is given.
            ActivityCompat.requestPermissions((Activity) mContext, Configuration.PERMISSIONS,
                    Configuration.REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
            return;
        }
        final File apkFile = new File(Environment.getExternalStorageDirectory(), Configuration.APK_SAVE_FILE_NAME);
        String url = Configuration.WEB_HOST + "/plus/download/" + fileName;
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(REQUEST_TAG, "download: " + error, error);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                try (FileOutputStream outputStream = new FileOutputStream(apkFile)) {
                    outputStream.write(data);
                } catch (IOException e) {
                    Log.e(REQUEST_TAG, "download: " + apkFile, e);
                    return;
                }
                installApk(apkFile);
            }
        };
        request.setTag(REQUEST_TAG);
        SingletonRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Installers before Android 7 take only file:// Uris; from 7 on, file:// Uris may not leave the app.
        Uri apkUri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(apkFile)
                : FileProvider.getUriForFile(mContext, Configuration.PACKAGE_NAME + ".fileprovider", apkFile);
        intent.setDataAndType(apkUri, Configuration.MIME_TYPE_APK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }
}
