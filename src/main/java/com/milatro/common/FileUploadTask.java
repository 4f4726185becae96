/*
 * Uploads a message's attached file, and for video and photo messages its thumbnail, to the server
 * in the background, then sends the message. doInBackground builds a multipart POST to the
 * server's upload endpoint with the client token as auth header, runs it, and reuses the same post
 * for the thumbnail. Each JSON answer yields a server file name in a two-slot array, left empty on
 * failure. onPostExecute then either reports an error to the status listener registered under
 * listenerId, or stores the names on the message, updates the database copy and hands the message
 * to RequestSender.
 */
package com.milatro.common;

import android.os.AsyncTask;

import core.RequestSender;
import core.CallbackRegistry;
import core.ServerConfig;

import chat.data.MessageDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<Message, Integer, String[]> {

    public HttpClient httpClient;

    public MilatroClient client;
    public int listenerId;
    public Message message;
    public HttpPost uploadPost;

    /**
     * Multipart body size, set before the request runs and 0 until then.
     */
    public long contentLength = 0;

    public FileUploadTask(MilatroClient client, int listenerId, Message message) {
        this.client = client;
        this.listenerId = listenerId;
        this.message = message;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }

    @Override
    public void onPostExecute(String[] result) {
        // A failed file upload leaves its slot empty: the listener hears the error, and the
        // message is not sent.
        if (result == null || result.length <= 0 || result[0].isEmpty()) {
            // The listener is looked up by id only now, so one unregistered meanwhile is null and
            // the error goes nowhere.
            StatusListener listener = CallbackRegistry.statusListeners.get(listenerId);
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to upload the file."));
            }
            return;
        }
        message.setFileUrl(result[0]);
        if (result.length > 1) {
            message.setThumbnailUrl(result[1]);
        }
        // The stored copy is updated before sending, so the database already holds the server file
        // names.
        MessageDatabase.getInstance(client.context).updateMessage(message);
        RequestSender.sendMessage(client, listenerId, message);
    }

    @Override
    public String[] doInBackground(final Message... params) {
        String responseStr = null;
        String thumbStr = null;
        try {
            httpClient = new DefaultHttpClient();
            ServerConfig config = ServerConfig.getInstance();

            // The thumbnail upload reuses this post object, so both uploads go to this URL with
            // this auth header.
            uploadPost = new HttpPost(config.baseUrl + "/v1/file/upload?uploadType=multipart");
            uploadPost.addHeader("X-MILATRO-AUTH", client.token);

            final StatusListener listener = CallbackRegistry.statusListeners.get(listenerId);
            // The progress listener receives this task itself, together with the status listener,
            // which may be null.
            UploadProgressListener uploadListener = new UploadProgressListener(this, listener);
            ProgressMultipartEntity fileEntity = new ProgressMultipartEntity(uploadListener);

            File file = new File(message.getFilePath());

            fileEntity.addPart("file", new FileBody(file));

            uploadPost.setEntity(fileEntity);

            // Read before execute, while the body is still unsent.
            contentLength = fileEntity.getContentLength();

            HttpResponse response = httpClient.execute(uploadPost);
            HttpEntity entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as success; otherwise the body is replaced by a text that is not
            // JSON, so parsing later fails and slot 0 stays empty.
            if (statusCode == 200) {
                responseStr = EntityUtils.toString(entity);
            } else {
                // Read to the end so the client's single connection is free for the thumbnail.
                EntityUtils.consume(entity);
                responseStr = "Error occurred! Http Status Code: " + statusCode;
            }
            Message.Type fileType = message.getType();
            // The thumbnail goes up whatever the file upload's outcome, in a plain entity without
            // progress reporting.
            if (fileType == Message.Type.VIDEO || fileType == Message.Type.PHOTO) {
                File thumbnailFile = new File(message.getThumbnail());

                MultipartEntity thumbEntity = new MultipartEntity();

                thumbEntity.addPart("file", new FileBody(thumbnailFile));

                uploadPost.setEntity(thumbEntity);
                response = httpClient.execute(uploadPost);
                entity = response.getEntity();

                if (response.getStatusLine().getStatusCode() == 200) {
                    thumbStr = EntityUtils.toString(entity);
                } else {
                    thumbStr = "Error occurred! Http Status Code: " + statusCode;
                }
            }

        } catch (IOException e) {
            // An I/O failure leaves any string not yet set at null, so its slot stays empty.
            e.printStackTrace();
        }
        // Shut down after both the success and the IOException path, releasing this task's own
        // client.
        httpClient.getConnectionManager().shutdown();

        // index 0: uploaded file name, index 1: uploaded thumbnail name
        String[] result = new String[]{"", ""};
        if (responseStr != null) {
            try {
                JSONObject json = new JSONObject(responseStr);
                // A response counts only when its r field is 0; e.g. {"r":0,"filename":"x"} fills
                // the slot with x, while a missing field throws JSONException and leaves it empty.
                if (json.getInt("r") == 0) {
                    result[0] = json.getString("filename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (thumbStr != null) {
            try {
                JSONObject json = new JSONObject(thumbStr);
                if (json.getInt("r") == 0) {
                    result[1] = json.getString("filename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
