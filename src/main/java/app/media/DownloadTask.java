/*
 * Streams a URL to destinationPath using the installer's shared OkHttpClient and reports back
 * through installer.handler. call.execute blocks, so run belongs on a worker thread. A
 * DOWNLOAD_DOING message is sent for each chunk. The run then ends with a single final message:
 * DOWNLOAD_ERROR for a non-2xx status or any exception, DOWNLOAD_CANCEL once the flag is seen, or
 * DOWNLOAD_FINISH after the file is closed.
 */
package app.media;

import android.os.Message;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.FileOutputStream;
import java.io.InputStream;

public final class DownloadTask implements Runnable {
    public final String url;
    public final ApkInstaller installer;
    public final String destinationPath;
    
    public DownloadTask(ApkInstaller installer, String url, String destinationPath) {
        this.installer = installer;
        this.url = url;
        this.destinationPath = destinationPath;
    }
    
    public void run() {
        try {
            Request request = new Request.Builder().url(url).build();
            Call call = installer.httpClient.newCall(request);
            Response response = call.execute();
            
            int code = response.code();
            // Any status outside 200 to 299, for example 404, reports an error and returns before
            // the file is created.
            if (!(code >= 200 && code < 300)) {
                Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_ERROR);
                installer.handler.sendMessage(msg);
                return;
            }
            
            ResponseBody body = response.body();
            // contentLength is -1 when the length is unknown, and the int cast at arg2 truncates
            // lengths above Integer.MAX_VALUE.
            long contentLength = body.contentLength();
            InputStream is = body.source().inputStream();
            FileOutputStream fos = null;
            if (is != null) {
                fos = new FileOutputStream(destinationPath);
                int b, length = 0;
                byte[] bytes = new byte[10240];
                while (((b = is.read(bytes)) != -1)) {
                    // The flag is checked after a read but before the write, so the chunk just
                    // read is dropped and the partial file stays on disk.
                    if (installer.cancelled) {
                        Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_CANCEL);
                        installer.handler.sendMessage(msg);
                        fos.close();
                        body.close();
                        return;
                    }
                    fos.write(bytes, 0, b);
                    length += b;
                    // One progress message is sent per read, and each read returns up to 10240
                    // bytes.
                    Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_DOING);
                    msg.arg1 = length;
                    msg.arg2 = (int) contentLength;
                    installer.handler.sendMessage(msg);
                }
            }
            body.close();
            
            fos.flush();
            fos.close();
            Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_FINISH);
            installer.handler.sendMessage(msg);
        } catch (Exception e) {
            Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_ERROR);
            installer.handler.sendMessage(msg);
        }
    }
}
