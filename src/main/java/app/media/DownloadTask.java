package app.media;

import android.os.Message;

import d1.b0_2;
import d1.w_2;
import d1.x_2;
import d1.z_2;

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
            x_2 request = new x_2.a_2().f(url).a();
            w_2 call = (w_2) installer.httpClient.a(request);
            z_2 response = call.b();
            
            int code = response.c;
            if (!(code >= 200 && code < 300)) {
                Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_ERROR);
                installer.handler.sendMessage(msg);
                return;
            }
            
            b0_2 body = response.g;
            long contentLength = body.A();
            InputStream is = body.C().y();
            FileOutputStream fos = null;
            if (is != null) {
                fos = new FileOutputStream(destinationPath);
                int b, length = 0;
                byte[] bytes = new byte[10240];
                while (((b = is.read(bytes)) != -1)) {
                    if (installer.cancelled) {
                        Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_CANCEL);
                        installer.handler.sendMessage(msg);
                        return;
                    }
                    fos.write(bytes, 0, b);
                    length += b;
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
            e.getMessage();
            Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_ERROR);
            installer.handler.sendMessage(msg);
        }
    }
}
