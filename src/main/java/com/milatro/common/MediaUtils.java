/*
 * Builds small thumbnails for media files and reports call statistics to a server. createThumbnail
 * writes a bitmap into a hidden .Thumbnail folder beside the source file and returns that file's
 * path, using getImageRatio to size photo thumbnails. sendCallStats wraps a stats array, takes its
 * time range from the first and last entries, and hands both to postCallTraceLog. postCallTraceLog
 * posts the JSON with an auth header and, once the server answers with r equal to 0, removes the
 * sent entries of that call from the stats kept in LocalStorage.
 */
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
     * Returns an empty string for a blank path or undecodable media, otherwise the new file's
     * absolute path; for a type that is neither VIDEO nor PHOTO, the path is returned although
     * nothing was written.
     */
    public static String createThumbnail(String sourcePath, Message.Type type) {
        StringBuilder empty = new StringBuilder("");
        if (sourcePath == null || sourcePath.trim().length() == 0) {
            return empty.toString();
        }

        Bitmap bitmap;
        String thumbnailFileName = "";
        String thumbnailFolderPath = "";
        File thumbnailFile;
        FileOutputStream out = null;
        // Bounding box; for photos, one side is shrunk to keep the aspect ratio.
        int widthThumb = 96;
        int heightThumb = 96;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        // The time has one-second resolution, so a random part keeps two thumbnails made in the
        // same second in one folder apart.
        thumbnailFileName = "thumbnail_" + simpleDateFormat.format(new Date()) + "_" + UUID.randomUUID() + ".jpeg";
        // Finds the last slash; e.g. /sdcard/DCIM/a.mp4 gives pos 12 and folder
        // /sdcard/DCIM/.Thumbnail, while a path without a slash leaves pos 0 and gives
        // /.Thumbnail.
        int pos = 0;
        for (int i = sourcePath.length() - 1; i >= 0; --i) {
            if (sourcePath.charAt(i) == '/') {
                pos = i;
                break;
            }
        }
        thumbnailFolderPath = sourcePath.substring(0, pos) + "/.Thumbnail";
        File folder = new File(thumbnailFolderPath);
        if (!folder.exists()) {
            // mkdir creates only the last level and its result is not checked; a failure surfaces
            // as the printed FileNotFoundException below.
            folder.mkdir();
        }

        thumbnailFile = new File(thumbnailFolderPath, thumbnailFileName);

        if (type == Message.Type.VIDEO) {
            // The frame comes back at the platform's mini size and is written unscaled, not fitted
            // to the 96-pixel box.
            bitmap = ThumbnailUtils.createVideoThumbnail(sourcePath, MediaStore.Images.Thumbnails.MINI_KIND);
            // No frame could be read: no thumbnail, as for blank input.
            if (bitmap == null) {
                return empty.toString();
            }
            try {
                out = new FileOutputStream(thumbnailFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == Message.Type.PHOTO) {
            float ratio;
            ratio = getImageRatio(sourcePath);
            // Landscape keeps width 96: 400x200 gives ratio 2 and height 48. Otherwise height
            // stays 96: 200x400 gives ratio 0.5 and width 48.
            if (ratio > 1) {
                heightThumb = (int) (widthThumb / ratio);
            } else {
                widthThumb = (int) (heightThumb * ratio);
            }
            // The full image is decoded first, then center-cropped and scaled by extractThumbnail
            // to the computed box.
            bitmap = BitmapFactory.decodeFile(sourcePath);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, widthThumb, heightThumb);
            // The image could not be decoded: no thumbnail, as for blank input.
            if (bitmap == null) {
                return empty.toString();
            }
            try {
                out = new FileOutputStream(thumbnailFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return thumbnailFile.getAbsolutePath();
    }

    public static float getImageRatio(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return (float) options.outWidth / options.outHeight;
    }

    /**
     * The start and end arguments are not sent; they bound, in the units of the stored time keys,
     * which stored entries are dropped after a successful post.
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
                    // Storage is pruned only on an r of 0; network errors reach the empty error
                    // listener and leave storage untouched.
                    if (r.getInt("r") == 0) {
                        LocalStorage storage = LocalStorage.getInstance(context);
                        // Stored stats are a JSON array of one-key objects, each mapping a call id
                        // to an array of one-key objects keyed by a numeric time string.
                        String statsStr = storage.get("stats");
                        if (statsStr != null && statsStr.length() > 0) {
                            JSONArray stats = new JSONArray(statsStr);
                            int index = 0;
                            // Looks for the entry whose single key is this call id; without a
                            // match, index stays 0.
                            for (int i = 0; i < stats.length(); ++i) {
                                JSONObject entry = stats.getJSONObject(i);
                                String entryCallId = entry.keys().next();
                                if (entryCallId.equals(callId)) {
                                    index = i;
                                    break;
                                }
                            }
                            JSONObject callEntry = stats.getJSONObject(index);
                            if (callEntry != null) {
                                JSONArray callStat = callEntry.getJSONArray(callId);
                                if (callStat == null) {
                                    return;
                                }

                                if (callStat.length() > 0) {
                                    JSONArray kept = new JSONArray();
                                    for (int i = 0; i < callStat.length(); ++i) {
                                        JSONObject stat = callStat.getJSONObject(i);
                                        String timeKey = stat.keys().next();
                                        long time = Long.parseLong(timeKey);
                                        // Entries inside the inclusive range start to end count as
                                        // sent and are dropped; e.g. with start 100 and end 200,
                                        // keys 50 and 250 are kept while 100 and 200 go.
                                        if (time > end || time < start) {
                                            kept.put(stat);
                                        }
                                    }

                                    // xoa call stat
                                    if (kept.length() == 0) {
                                        // With nothing left for the call, its whole entry is
                                        // dropped, and the stats key itself is removed once no
                                        // call remains.
                                        JSONArray keptCalls = new JSONArray();
                                        for (int i = 0; i < stats.length(); ++i) {
                                            if (i == index) {
                                                continue;
                                            }
                                            keptCalls.put(stats.getJSONObject(i));
                                        }
                                        if (keptCalls.length() > 0) {
                                            LocalStorage.getInstance(context).put("stats", keptCalls.toString());
                                        } else {
                                            LocalStorage.getInstance(context);
                                            LocalStorage.editor.remove("stats");
                                            LocalStorage.editor.commit();
                                        }
                                        return;
                                    }

                                    // Otherwise the call entry is rewritten with only the kept
                                    // entries, and the whole array is stored again under the same
                                    // key.
                                    callEntry.put(callId, kept);
                                    stats.put(index, callEntry);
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-MILATRO-AUTH", auth);
                return headers;
            }
        };
        // A new queue is made for each post, so every call gets its own dispatcher threads.
        RequestQueue queue = Volley.newRequestQueue(context);
        // It is stopped, with its threads, once its one request has finished.
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonRequest);
    }

    /**
     * Expects a non-empty array of one-key objects with numeric time keys, in time order, so that
     * the first and last keys span it. An empty array throws JSONException at getJSONObject(0),
     * which is printed, and nothing is posted; a non-numeric key throws NumberFormatException,
     * which is not caught here.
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
            // The userId parameter goes into the post as device_id, and the whole json object
            // becomes its content field.
            postCallTraceLog(context, token, callId, userId, json, start, end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
