/*
 * Runs one encrypted POST exchange with the sync server. The action, credentials and a timestamp
 * are encrypted into a Base64 "sign" header. The request body is streamed through an encrypting
 * cipher, and the whole reply is decrypted into memory. Any failure is printed and returns the
 * shared emptyResponse, whose data is null, so callers must test data rather than the returned
 * object.
 */
package app.sync;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import app.media.CipherProvider;
import net.galnorex.gwl.app.MyApplication;

public final class SyncClient {

  public static SyncClient instance;

  static {
    instance = new SyncClient();
  }

  /**
   * A single sentinel is handed to every failed call, so changing its data would change it for
   * every caller.
   */
  public static ResponseData emptyResponse = new ResponseData(null);

  /**
   * The caller keeps ownership of requestDataInputStream. It is read to its end but never closed
   * here.
   */
  public static ResponseData send(String action, String username, InputStream requestDataInputStream) {
    HttpURLConnection huc = null;
    try {
      huc = (HttpURLConnection) (new URL("http://app-server.example/app")).openConnection();

      huc.setConnectTimeout(10000);
      huc.setReadTimeout(60000);
      huc.setRequestMethod("POST");
      huc.setDoInput(true);
      huc.setDoOutput(true);
      huc.setUseCaches(false);
      huc.setRequestProperty("Content-Type", "application/octet-stream");
      huc.setRequestProperty("act", action);

      MyApplication app = MyApplication.instance;
      String gh = app.jobNumber;
      // A null job number or password becomes "" because string concatenation would otherwise
      // insert the literal text "null" into the signed parameters.
      if (gh == null) {
        gh = "";
      }
      String pwd = app.password;
      if (pwd == null) {
        pwd = "";
      }
      String t = System.currentTimeMillis() + "";
      String m = "from=esclt&act=" + action + "&cz=" + username + "&imei=" + MyApplication.instance.getImei()
          + "&gh=" + gh + "&pwd=" + pwd + "&ver=" + MyApplication.instance.versionName + "&gzip=" + "0" + "&encr=" + "1" + "&curtime=" + t;
      // the request parameters are encrypted and sent as the signature header
      huc.setRequestProperty("sign", Base64.encodeToString(CipherProvider.encryptCipher().doFinal(m.getBytes("UTF-8")), Base64.NO_WRAP));

      // All request properties, including sign, must be set before this call, because headers
      // cannot be changed once the connection is open.
      huc.connect();

      byte[] outputBuffer = new byte[1024];
      OutputStream os = new CipherOutputStream(huc.getOutputStream(), CipherProvider.encryptCipher());
      for (int readBytes; (readBytes = requestDataInputStream.read(outputBuffer, 0, 1024)) != -1; ) {
        os.write(outputBuffer, 0, readBytes);
        os.flush();
      }
      // Closing the CipherOutputStream runs doFinal and writes the last padded block. Without it,
      // the tail of the body would never reach the server.
      os.close();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      InputStream is = new CipherInputStream(huc.getInputStream(), CipherProvider.decryptCipher());
      // The loop reads until end of stream, so the whole decrypted reply is buffered in memory
      // before ResponseData is built.
      for (int readBytes; (readBytes = is.read(outputBuffer, 0, 1024)) != -1; baos.write(outputBuffer, 0, readBytes));
      is.close();
      return new ResponseData(baos.toByteArray());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // Disconnect runs on both the success path and the failure path.
      if (huc != null) {
        huc.disconnect();
      }
    }
    return emptyResponse;
  }

  public static final class ResponseData {
    public byte[] data;

    public ResponseData(byte[] responseData) {
      this.data = responseData;
    }
  }
}
