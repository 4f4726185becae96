package com.milatro.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.messaging.Message;

import core.LocalStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaUtils {

    /** Where postCallTraceLog posts the call statistics; a setting. */
    public static String callTraceLogUrl = "https://api.callservice.example/v1/calltracelog";

    /**
     * Writes a thumbnail into a hidden ".Thumbnail" folder beside the source and returns its
     * absolute path. Blank input returns an empty string; a type other than VIDEO or PHOTO returns
     * the path though no file is written.
     */
    public static String createThumbnail(String videoPath, Message.Type type) {
        StringBuilder s = new StringBuilder("");
        if (videoPath == null || videoPath.trim().length() == 0) {
            return s.toString();
        }

        Bitmap bitmap;
        String thMediaFileName = "";
        String thFolderPath = "";
        File thM;
        FileOutputStream outM = null;
        int widthThumb = 96;
        int heightThumb = 96;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        // The time has one-second resolution, so a random part keeps two thumbnails made in the
        // same second in one folder apart.
        thMediaFileName = "thumbnail_" + simpleDateFormat.format(new Date()) + "_" + UUID.randomUUID() + ".jpeg";
        int pos = 0;
        // Finds the last '/'; with none, pos stays 0 and the folder becomes "/.Thumbnail" at the
        // root.
        for (int i = videoPath.length() - 1; i >= 0; --i) {
            if (videoPath.charAt(i) == '/') {
                pos = i;
                break;
            }
        }
        thFolderPath = videoPath.substring(0, pos) + "/.Thumbnail";
        File f = new File(thFolderPath);
        // mkdir makes only this one level, which is enough because its parent is the source's own
        // folder.
        if (!f.exists()) {
            f.mkdir();
        }

        thM = new File(thFolderPath, thMediaFileName);

        if (type == Message.Type.VIDEO) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            // No frame could be read: no thumbnail, as for blank input.
            if (bitmap == null) {
                return s.toString();
            }
            try {
                outM = new FileOutputStream(thM);
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outM);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outM != null) {
                        outM.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == Message.Type.PHOTO) {
            float ratio;
            ratio = getImageRatio(videoPath);
            // Fits the longer side to 96 and keeps the aspect: a 400x300 photo gives ratio 1.33
            // and a 96x72 thumbnail, a 300x400 one gives 72x96.
            if (ratio > 1) {
                widthThumb = (int) (widthThumb);
                heightThumb = (int) (widthThumb / ratio);
            } else {
                heightThumb = (int) (heightThumb);
                widthThumb = (int) (heightThumb * ratio);
            }
            bitmap = BitmapFactory.decodeFile(videoPath);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, widthThumb, heightThumb);
            // The image could not be decoded: no thumbnail, as for blank input.
            if (bitmap == null) {
                return s.toString();
            }
            try {
                outM = new FileOutputStream(thM);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outM);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outM != null) {
                        outM.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return thM.getAbsolutePath();
    }

    /**
     * Decodes only the bounds, so no pixels are loaded; returns width over height, e.g. 1920x1080
     * gives about 1.78.
     */
    public static float getImageRatio(String videoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(videoPath, options);
        return (float) options.outWidth / options.outHeight;
    }

    /**
     * On a reply with "r" equal to 0, removes from the stored "stats" this call's entries whose
     * timestamp keys fall within start and end inclusive.
     */
    public static void postCallTraceLog(final Context context, final String auth, final String callId, final String deviceId, JSONObject content, final long start, final long end) {
        String urlStr = callTraceLogUrl;
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
            json.put("call_id", callId);
            json.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, urlStr, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject r) {
                r.toString();
                try {
                    if (r.getInt("r") == 0) {
                        LocalStorage local = LocalStorage.getInstance(context);
                        String statsStr = local.get("stats");
                        if (statsStr != null && statsStr.length() > 0) {
                            JSONArray stats = new JSONArray(statsStr);
                            int index = 0;
                            for (int i = 0; i < stats.length(); ++i) {
                                JSONObject st = stats.getJSONObject(i);
                                // Each stats element is keyed by a call id, and each call's array
                                // holds objects keyed by a numeric timestamp string, read from the
                                // first key.
                                String cid = st.keys().next();
                                if (cid.equals(callId)) {
                                    index = i;
                                    break;
                                }
                            }
                            JSONObject cStat = stats.getJSONObject(index);
                            if (cStat != null) {
                                JSONArray callStat = cStat.getJSONArray(callId);
                                if (callStat == null) {
                                    return;
                                }

                                if (callStat.length() > 0) {
                                    JSONArray temp = new JSONArray();
                                    for (int i = 0; i < callStat.length(); ++i) {
                                        JSONObject jobj = callStat.getJSONObject(i);
                                        String sTime = jobj.keys().next();
                                        long sTimeInt = Long.parseLong(sTime);
                                        // Entries outside the range are kept; those inside were
                                        // part of the log just posted.
                                        if (sTimeInt > end || sTimeInt < start) {
                                            temp.put(jobj);
                                        }
                                    }

                                    // xoa call stat
                                    if (temp.length() == 0) {
                                        // With no entries left, the call's element is dropped; if
                                        // no call remains, the key itself is removed rather than
                                        // storing an empty array.
                                        JSONArray tempC = new JSONArray();
                                        for (int i = 0; i < stats.length(); ++i) {
                                            if (i == index) {
                                                continue;
                                            }
                                            tempC.put(stats.getJSONObject(i));
                                        }
                                        if (tempC.length() > 0) {
                                            LocalStorage.getInstance(context).put("stats", tempC.toString());
                                        } else {
                                            LocalStorage.getInstance(context);
                                            LocalStorage.editor.remove("stats");
                                            LocalStorage.editor.commit();
                                        }
                                        return;
                                    }

                                    // Otherwise the filtered array replaces the call's entries at
                                    // the same index.
                                    cStat.put(callId, temp);
                                    stats.put(index, cStat);
                                    LocalStorage.getInstance(context).put("stats", stats.toString());
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-MILATRO-AUTH", auth);
                return params;
            }
        };
        // A new request queue is built on every call.
        RequestQueue queue = Volley.newRequestQueue(context);
        // It is stopped, with its threads, once its one request has finished.
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonRequest);
    }

    /**
     * Expects stats ordered by time: the first element's key becomes start and the last one's
     * becomes end. An empty array throws JSONException at index 0, which is caught, so nothing is
     * posted.
     */
    public static void sendCallStats(final Context context, final String token, final String callId, final String userId,
            JSONArray stats) {
        JSONObject json = new JSONObject();
        try {
            json.put("stats", stats);
            json.put("callId", callId);
            json.put("platform", 2);

            long start = Long.parseLong(stats.getJSONObject(0).keys().next());
            String lastKey = stats.getJSONObject(stats.length() - 1).keys().next();
            long end = Long.valueOf(lastKey);
            postCallTraceLog(context, token, callId, userId, json, start, end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
