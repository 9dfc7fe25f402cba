/*
 * Sends one file and the phone's IMEI to a URL in a single multipart/form-data POST, then logs the
 * server's reply. The constructor keeps the URL, the IMEI and the file's bare name. doStart takes
 * a stream that is already open on the file, writes both parts, closes that stream and reads the
 * answer. Any IOException is only printed, so doStart returns normally whether or not the upload
 * worked.
 */
package ixvilor.movil.regpluv;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sube un archivo al servidor como multipart/form-data, junto con el IMEI del celular.
 */
public class HttpFileUploader {
	private static final String BOUNDARY = "*****RegPluv*****";
	private String url;
	private String imei;
	private String fileName;

	public HttpFileUploader(String url, String imei, String fileName) {
		this.url = url;
		this.imei = imei;
		// Only the last path element is kept, so "/data/x/regpluv.db" is sent as
		// filename="regpluv.db".
		this.fileName = new File(fileName).getName();
	}

	public void doStart(FileInputStream fis) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// campo con el IMEI
			dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"imei\"\r\n\r\n"
					+ imei + "\r\n");
			// archivo
			dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			byte[] buffer = new byte[1024];
			int leidos;
			// A read may fill less than the 1024-byte buffer, so only leidos bytes are written; -1
			// marks the end of the file.
			while ((leidos = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, leidos);
			}
			// The leading CRLF ends the file part, and the trailing "--" after the boundary closes
			// the whole body; ServidorPluv drops those two bytes from the file data.
			dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			// The body has to be complete before getInputStream, which is where the reply is
			// awaited.
			dos.close();
			fis.close();

			// respuesta del servidor
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "iso-8859-1"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			Log.i("HttpFileUploader", sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
