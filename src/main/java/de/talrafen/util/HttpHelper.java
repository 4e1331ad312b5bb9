/*
 * Sends requests to a backend as GET URLs with query parameters, or as a multipart POST carrying a
 * file, and reports each outcome to an HttpRequestListener as a Response. Each public method first
 * calls createURL to build the query. It then hands the URL to HttpRequestAsync or
 * UploadBackupAsync. HttpRequestAsync reads the body as text or streams it to a file.
 * UploadBackupAsync posts a local file. Both tasks fill a Response on the background thread and
 * pass it through publishProgress, so the listener runs in onProgressUpdate, which AsyncTask calls
 * on the UI thread.
 */
package de.talrafen.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpHelper {

	/**
	 * Holds the result of one request. httpCode stays -1 until a response code is read, and
	 * success stays false unless the task accepts the reply. output starts empty so the tasks can
	 * append to it and trim it.
	 */
	public static class Response {
		public boolean success = false;
		public int httpCode = -1;
		public String message = "";
		public String output = "";
	};


	/**
	 * Builds the query in a fixed order: token, backupName (URL-encoded here), ucid, then params
	 * exactly as given. For example, base "B", token "t", ucid "u" and params "a=1" give
	 * "B?token=t&ucid=u&a=1". With a null token, the next parameter follows "?" directly, as in
	 * "B?&uuid=...". token, ucid and params are not encoded here, so callers encode their values
	 * first. On an exception the listener gets a Response with httpCode -1 and the exception
	 * message, and the method returns null.
	 */
	public static URL createURL(String url, String token, String backupName, String ucid, String params, final HttpRequestListener listener) {
		try {
			url += "?" + (token != null ? "token=" + token : "") + (backupName != null ? "&backupName=" + urlEncode(backupName) : "") + (ucid != null ? "&ucid=" + ucid : "") + (params != null ? "&" + params : "");
			 return new URL(url);
		}catch(Exception e) {
			final Response resp = new Response();
			resp.message = e.getMessage();
			Log.e("Eurocoins", "Exception: " + resp.httpCode + " - " + resp.message + " '" + resp.output + "'", e);
			// run() is called directly, so the listener is invoked on the calling thread before
			// createURL returns, not posted to another thread.
			new Runnable() {
				@Override
				public void run() {
					listener.finished(resp);
				}
			}.run();
		}
		return null;
	}


	/**
	 * Performs one GET request. isBinary chooses whether a 200 body is collected as text in
	 * Response.output or copied byte for byte into destination.
	 */
	private static class HttpRequestAsync extends AsyncTask<Void, Response, Void> {
		private URL url;
		private boolean isBinary;
		private File destination;
		private HttpRequestListener listener;

		public HttpRequestAsync(URL url, boolean _isBinary, File _destination, HttpRequestListener listener) {
			this.url = url;
			this.isBinary = _isBinary;
			this.destination = _destination;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Response resp = new Response();

			BufferedReader reader = null;
			try {
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				// the query carries the session token, so it is left out of the log
				Log.i("Eurocoins", "Downloading: " + url.toString().replaceAll("\\?.*$", ""));
				// getResponseCode sends the request. Any code other than 200 makes the body come
				// from getErrorStream instead of getInputStream.
				resp.httpCode = con.getResponseCode();
				resp.message = con.getResponseMessage();
				BufferedInputStream in = null;
				if(resp.httpCode != 200) {
					reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				}else {
					// The binary path is taken only on 200. Error bodies are always read as text,
					// so the server's error message ends up in output.
					if(isBinary)
						in = new BufferedInputStream(con.getInputStream());
					else
						reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				}

				// read data
				if(resp.httpCode != 200 || !isBinary) {
					String line;
					while((line = reader.readLine()) != null) {
						resp.output += line + "\n";
					}
					resp.output = resp.output.trim();
					Log.i("Eurocoins", "Request response: " + resp.httpCode + " - " +resp.message + " '" + resp.output + "'");
				}else{
					// Copies in 1024-byte chunks. destination must be non-null here; downloadFile
					// passes a real file whenever isBinary is true.
					FileOutputStream fos = new FileOutputStream(destination);
					try {
						final byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					}finally {
						// Both streams are closed even when a write fails. Errors from close are
						// ignored.
						try{fos.close();}catch(Exception e){}
						try{in.close();}catch(Exception e){}
					}

					Log.i("Eurocoins", "Request response: " + resp.httpCode + " - " +resp.message);
				}

				// A 200 reply whose trimmed body is exactly "fail" still counts as a failure. For
				// binary downloads output stays empty, so every completed 200 succeeds.
				if(resp.httpCode == 200 && !resp.output.equals("fail"))
					resp.success = true;

			}catch(Exception e) {
				// On an exception, success stays false, output holds the exception text, and
				// httpCode keeps any value read before the failure.
				resp.output = e.getLocalizedMessage();
				Log.e("Eurocoins", "Exception: " + resp.httpCode + " - " + resp.message + " '" + resp.output + "'", e);
			}finally {
				// reader is null on the binary path or when the failure came before it was opened.
				// The resulting exception is swallowed here.
				try{reader.close();}catch(Exception e){}
			}
			// The result goes out through publishProgress rather than the return value, so the
			// listener sees it on the UI thread via onProgressUpdate.
			publishProgress(resp);
			return null;
		}

		@Override
		protected void onProgressUpdate(Response... values) {
			// A null listener is tolerated here, unlike in UploadBackupAsync.
			if(listener != null)
				listener.finished(values[0]);
		}
	};


	/**
	 * name is sent as the backupName parameter. For binary files the task writes destination
	 * itself. For text, the wrapping listener writes output into destination on the UI thread,
	 * replacing its contents. If that write fails, success becomes false and httpCode -1. The
	 * caller's listener is called in every case.
	 */
	public static void downloadFile(String address, final String name, final File destination, final boolean isBinary, final String token, String ucid, final HttpRequestListener listener) {
		URL url = createURL(address, token, name, ucid, null, listener);
		// Passing null for text downloads keeps HttpRequestAsync from writing the file itself, so
		// the wrapper below does the writing.
		final File dest = isBinary ? destination:null;
		HttpRequestAsync task = new HttpRequestAsync(url, isBinary, dest, new HttpRequestListener() {
			public void finished(Response response) {
				if(response.success && !isBinary) {
					BufferedWriter writer = null;
					try {
						writer = new BufferedWriter(new FileWriter(destination));
						writer.write(response.output);
					}catch(IOException e) {
						response.success = false;
						response.httpCode = -1;
						response.output = e.getLocalizedMessage();
					}finally {
						if (writer != null) try {
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				listener.finished(response);
			}
		});
		task.execute();
	}


	/**
	 * Called once per request with the finished Response. Callers decide how to react based on
	 * success.
	 */
	public interface HttpRequestListener {
		void finished(Response resp);
	}

	public static void getBackupFilenames(String url, String token, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, null, null, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}


	/**
	 * Posts a local file as multipart form data with two parts: a "sessionId" field, and a file
	 * part named propertyFilename whose filename is targetFilename.
	 */
	private static class UploadBackupAsync extends AsyncTask<Void, Response, Void> {
		private HttpRequestListener listener;

		private String sessionId;
		private String targetFilename;
		private String sourceFileUri;
		private String propertyFilename;
		private URL url;
		public UploadBackupAsync(String sourceFileUri, String targetFilename, String propertyFile, URL url, String sessionId, HttpRequestListener listener) {
			this.sourceFileUri = sourceFileUri;
			this.targetFilename = targetFilename;
			this.url = url;
			this.sessionId = sessionId;
			this.propertyFilename = propertyFile;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			final String lineEnd = "\r\n";
			final String twoHyphens = "--";
			final String boundary = "*****";
			final int maxBufferSize = 1024 * 1024;

			Response resp = new Response();

			File f = new File(sourceFileUri);
			// When the source path is not a regular file, the task reports the message with
			// success false and no connection is opened.
			if(!f.isFile()) {
				resp.message = "Source file does not exist: " + f.getAbsolutePath();
				publishProgress(resp);
				return null;
			}

			// the query carries the session token, so it is left out of the log
			Log.i("Eurocoins", url.toString().replaceAll("\\?.*$", ""));

			DataOutputStream dataOutputStream = null;
			FileInputStream input = null;
			BufferedReader readerHttp = null;
			try {

				input = new FileInputStream(sourceFileUri);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Allow Inputs & Outputs
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// These 5-second connect and read timeouts apply only to uploads. The GET task
				// sets none.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);

				// Enable POST method
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);
				// This header, named by propertyFilename, carries the source file's short name. It
				// can differ from the filename given inside the form part.
				conn.setRequestProperty(propertyFilename, f.getName());

				// The body starts with "--*****\r\n", the sessionId part and its value, then the
				// file part header ending in an empty line. writeBytes keeps only the low eight
				// bits of each char.
				String content = twoHyphens + boundary + lineEnd +
						"Content-Disposition: form-data; name=\"" + "sessionId" + "\"" + lineEnd +
						lineEnd + sessionId + lineEnd;
				content += twoHyphens + boundary + lineEnd +
						"Content-Disposition: form-data; name=\"" + propertyFilename + "\";filename=\"" +
						targetFilename + "\"" + lineEnd + lineEnd;
				dataOutputStream = new DataOutputStream(conn.getOutputStream());
				dataOutputStream.writeBytes(content);

				// create a buffer of maximum size
				final byte[] buffer = new byte[maxBufferSize];
				int bytesRead = 0;
				int bytesAvailable = 0;
				// read file and write it into form...
				while ((bytesAvailable = input.available()) > 0) {
					int numBytesToRead = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = input.read(buffer, 0, numBytesToRead);
					// A read shorter than requested aborts the upload through the catch block
					// below.
					if(bytesRead != numBytesToRead)
						throw new Exception("Error file reading");
					dataOutputStream.write(buffer, 0, bytesRead);
				}

				// send multipart form data necesssary after file
				dataOutputStream.writeBytes(lineEnd);
				// Closes the form with "\r\n--*****--\r\n" after the file bytes. The server needs
				// this to find the end of the file part.
				dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				Log.i("Eurocoins", "Upload file to server: " + sourceFileUri);

				// Asking for the response code finishes the request and returns the server's
				// status.
				resp.httpCode = conn.getResponseCode();
				resp.message = conn.getResponseMessage();

				if(resp.httpCode != 200) {
					readerHttp = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				}else {
					readerHttp = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				}

				String line;
				// Lines are joined without separators, unlike the GET task, which inserts "\n"
				// between them.
				while((line = readerHttp.readLine()) != null) {
					resp.output += line;
				}

				if(resp.httpCode == 200)
					resp.success = true;

				Log.i("Eurocoins", "Upload response: " + resp.httpCode + " - " +resp.message + " '" + resp.output + "'");
			}
			catch(Throwable e) {
				resp.message = e.getMessage();
				Log.e("Eurocoins", "Exception: " + resp.httpCode + " - " + resp.message + " '" + resp.output + "'", e);
			}
			finally {
				// Any of these streams may still be null if setup failed early. The resulting
				// exception is ignored.
				try{input.close();}catch(Exception e){}
				try{readerHttp.close();}catch(Exception e){}
				try{dataOutputStream.close();}catch(Exception e){}
			}

			// Trimming runs after the streams are closed and also after a failure, so output is
			// always trimmed before it is published.
			resp.output = resp.output.trim();
			if(resp.httpCode == 200 && resp.output.equals("success"))
				resp.success = true;
			publishProgress(resp);
			return null;
		}

		@Override
		protected void onProgressUpdate(Response... values) {
			// listener is used without a null check, so every upload caller must supply one.
			listener.finished(values[0]);
		}
	};


	/**
	 * The collection names are URL-encoded. The source path serves both as the file to read and as
	 * the filename inside the multipart part.
	 */
	public static void uploadBackup(String sourceFileUri, String address, String propertyFile, String sessionId, String ucid, String collectionEnname, String collectionName, HttpRequestListener listener) {
		URL url = createURL(address, sessionId, null, ucid, "collectionName=" + urlEncode(collectionEnname) + "&publicName=" + urlEncode(collectionName), listener);
		UploadBackupAsync task = new UploadBackupAsync(sourceFileUri, sourceFileUri, propertyFile, url, sessionId, listener);
		task.execute();
	}


	/**
	 * Builds the same URL and task as uploadBackup. Only the address and property name the caller
	 * passes set the two apart.
	 */
	public static void uploadCollection(String sourceFileUri, String address, String propertyFile, String sessionId, String ucid, String collectionEnname, String collectionName, HttpRequestListener listener) {
		URL url = createURL(address, sessionId, null, ucid, "collectionName=" + urlEncode(collectionEnname) + "&publicName=" + urlEncode(collectionName), listener);
		UploadBackupAsync task = new UploadBackupAsync(sourceFileUri, sourceFileUri, propertyFile, url, sessionId, listener);
		task.execute();
	}


	/**
	 * The form part's filename is ucid, while the query parameter and the header carry f's own
	 * name.
	 */
	public static void uploadCoinImage(File f, String address, String propertyFile, String sessionId, String ucid, HttpRequestListener listener) {
		URL url = createURL(address, sessionId, null, ucid, "filename=" + f.getName(), listener);
		UploadBackupAsync task = new UploadBackupAsync(f.getAbsolutePath(), ucid, propertyFile, url, sessionId, listener);
		task.execute();
	}


	/**
	 * f's name goes into the query unencoded. The request is a plain GET read as text.
	 */
	public static void deleteCoinImage(File f, String address, String token, String ucid, HttpRequestListener listener) {
		URL url = createURL(address, token, null, ucid, "filename=" + f.getName(), listener);
		HttpRequestAsync task = new HttpRequestAsync(url, false, null, listener);
		task.execute();
	}


	public static void reportCoinImage(File f, String coinSerString, String address, String token, String ucid, HttpRequestListener listener) {
		URL url = createURL(address, token, null, ucid, "filename=" + f.getName() + "&coinSerString=" + coinSerString, listener);
		HttpRequestAsync task = new HttpRequestAsync(url, false, null, listener);
		task.execute();
	}


	public static void getReportedCoinImages(String address, String token, String ucid, HttpRequestListener listener) {
		URL url = createURL(address, token, null, ucid, null, listener);
		HttpRequestAsync task = new HttpRequestAsync(url, false, null, listener);
		task.execute();
	}


	/**
	 * year and week are sent as decimal integers with no encoding.
	 */
	public static void deleteOldBackups(String url, String token, int year, int week, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, null, "year=" + year + "&week=" + week, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}


	public static void sendSimpleEmailRequest(String address, String token, String email, HttpRequestListener listener) {
		URL url = createURL(address, token, null, null, "email=" + urlEncode(email), listener);
		HttpRequestAsync task = new HttpRequestAsync(url, false, null, listener);
		task.execute();
	}

	public static void sendSimpleRequest(String url, String token, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, null, null, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void sendSimpleCollectionRequest(String url, String token, String ucidBaseCol, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, ucidBaseCol, null, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}



	/**
	 * No token is passed, so the query starts "?&uuid=". uuidUrl is inserted as given.
	 */
	public static void sendLoginRequest(String url, String uuidUrl, int myVersion, HttpRequestListener listener) {
		URL addr = createURL(url, null, null, null, "uuid=" + uuidUrl + "&versionCode=" + myVersion, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void switchUuid(String url, String token, String shortOwnerUuid, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, null, "shortOwnerUuid=" + shortOwnerUuid, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void setCollectionManaged(String url, String token, String ucidBaseCol, boolean isOnline, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, ucidBaseCol, "setToOnlineCollection=" + (isOnline ? "true":"false"), listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void requestEditToken(String url, String token, String ucidBaseCol, boolean force, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, ucidBaseCol, "force=" + (force ? "true":"false"), listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	/**
	 * sessionId fills the token slot, and token fills the backupName slot, so it appears as the
	 * URL-encoded backupName parameter.
	 */
	public static void shareCollection(String url, String token, String sessionId, String targetEmail, String ucidBaseCol, String colEnName, String colDeName, HttpRequestListener listener) {
		URL addr = createURL(url, sessionId, token, ucidBaseCol, "targetEmail=" + urlEncode(targetEmail) + "&collectionName=" + urlEncode(colEnName) + "&publicName=" + urlEncode(colDeName), listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void retractCollection(String url, String token, String targetEmail, String ucidBaseCol, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, ucidBaseCol, "targetEmail=" + urlEncode(targetEmail), listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void listSharedCollections(String url, String token, boolean forceSync, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, null, "forceSync=" + (forceSync ? "true":"false"), listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void setDsgvoAcked(String url, String token, String dsgvoPrefKey, String dsgvoAckedDateStr, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, null, "dsgvoPrefKey=" + dsgvoPrefKey + "&dsgvoAckedDateStr=" + urlEncode(dsgvoAckedDateStr), listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}


	public static void addCollection(String url, String token, String ucid, String collectionName, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, ucid, "collectionName=" + urlEncode(collectionName), listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void addTradingCollection(String url, String token, String ucid, String collectionName, String ucidBaseCol, String collectionKey, HttpRequestListener listener) {
		URL addr = createURL(url, token, null, ucid, "collectionName=" + urlEncode(collectionName) + "&ucidBaseCollection=" + ucidBaseCol + "&ucidCollection=" + collectionKey, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	/**
	 * Exactly one filter is sent: searchUcid when searchCode is non-null, otherwise myCountryOnly.
	 */
	public static void sendListTradingPartnersRequest(String url, String token, String ucid, String searchCode, boolean myCountryOnly, HttpRequestListener listener) {
		String param1 = (searchCode == null ? "" : "&searchUcid=" + searchCode);
		String param2 = (searchCode == null ? "&myCountryOnly=" + myCountryOnly : "");

		URL addr = createURL(url, token, null, ucid, param1 + param2, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}

	public static void updateAccount(String url, String token, String countryResidence, HttpRequestListener listener) {
		// When countryResidence is null an empty params string is appended, so the query ends with
		// a lone "&".
		String param = (countryResidence != null ? "&countryResidence=" + countryResidence : "");
		URL addr = createURL(url, token, null, null, param, listener);
		HttpRequestAsync task = new HttpRequestAsync(addr, false, null, listener);
		task.execute();
	}




	/**
	 * Form-encodes the string as UTF-8, so a space becomes "+". If the charset were unsupported,
	 * the input would come back unchanged.
	 */
	private static String urlEncode(String str) {
		try {
			str = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}
}
