/*
 * Shows a crash report screen for the dump file whose path comes in the launching intent's
 * "dumpPath" extra. Pressing report builds a multipart body in memory: a JSON part with app,
 * device and build details plus the user's comment, followed by the raw dump bytes. That body goes
 * to submitReport, which posts it on an AsyncTask. The task locks the controls while the request
 * runs, then re-enables them on failure or hides the report button on success, showing the
 * server's message. Closing deletes the dump and finishes the activity.
 */
package com.tordeno.dev.fruitblitz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CrashHandler extends Activity {
	private Button reportButton = null;
	private Button closeButton = null;
	private EditText commentField = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Set in onCreate from the intent extra; deleteDumpFile clears it once the file is removed.
	 */
	private File dumpFile = null;
	/**
	 * Replaced by the background task with the server's "message" field when the reply reports
	 * success, then shown by onPostExecute in the success toast.
	 */
	private String responseMessage = "Success!";

	/**
	 * Appends every line with a trailing "\n", so a last line without a terminator still gains
	 * one; an empty stream yields an empty string. Used to capture getprop output.
	 */
	static String readStream(InputStream in) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(in), 128);
	    StringBuilder sb = new StringBuilder();
	    
	    for (String line = null; (line = reader.readLine()) != null;) {
	    	sb.append(line).append("\n");
	    }
	    
	    return sb.toString();
	}

	/**
	 * Deletes only when a reference exists and the file has content; an empty or missing file has
	 * length 0, so it is left in place and the field keeps its reference.
	 */
	protected final void deleteDumpFile() {
		if (dumpFile == null || dumpFile.length() <= 0) {
			return;
		}
		
		dumpFile.delete();
		dumpFile = null;
	}
	
	/**
	 * Must be called on the UI thread, because the task's pre and post callbacks touch views.
	 * onPreExecute locks the controls, doInBackground posts postData and parses the reply, and
	 * onPostExecute restores the controls.
	 */
	protected final void submitReport(final byte[] postData) {
		final CrashHandler activity = this;
		new AsyncTask<byte[], Integer, Boolean>() {
			@Override
			protected final Boolean doInBackground(byte[]... params) {
				// Stays false unless the whole exchange succeeds and the server reports error 0;
				// any exception, including a non-JSON reply or a missing key, leaves it false.
				boolean successful = false;
		    	HttpClient httpClient = new DefaultHttpClient();
		        
		    	try {
			        ByteArrayEntity dataEntity = new ByteArrayEntity(params[0]);
					HttpPost httpPost = new HttpPost("http://game.example/crashes/submit_crashes.php");
	
					String boundary = "---------------------------479378QADTh1sI54M4lT1PaRtB0und4ry";
					// The body built in onCreate already holds its own delimiter lines, so only
					// the content type and boundary are declared here.
					httpPost.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

					httpPost.setEntity(dataEntity);
					HttpResponse response = httpClient.execute(httpPost);
					    
					// Buffers the whole reply so it can be copied out; out.toString() decodes it
					// with the platform default charset before JSON parsing.
					BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
					ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
					entity.writeTo(out);
					out.close();
					String responseBody = out.toString();
		    		JSONObject rootData = new JSONObject(responseBody);
		    		// The reply is read as an object such as {"error":0,"message":"..."}; a
		    		// non-zero error keeps successful false and leaves responseMessage untouched.
		    		int status = rootData.getInt("error");
		    		String serverMessage = rootData.getString("message");
		    		
		    		if (status == 0) {
		    			successful = true;
		    			responseMessage = serverMessage;
		    		}
		    	}
		    	catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    	finally {
		    		// Runs on success and on failure, so each report's client releases its
		    		// connections.
		    		httpClient.getConnectionManager().shutdown();
		    	}
		    	return successful;
			}

			@Override
			protected final void onPostExecute(Boolean success) {
				progressDialog.dismiss();
				closeButton.setEnabled(true);
				// On failure the user may edit the comment and retry. On success the report button
				// is removed, so this screen cannot post the same dump again, while close stays
				// available to delete it.
				if (success == false) {
					reportButton.setEnabled(true);
					commentField.setEnabled(true);
					Toast.makeText(activity, "Failed to submit report.", Toast.LENGTH_SHORT).show();
				}
				else {
					reportButton.setVisibility(View.GONE);
					Toast.makeText(activity, responseMessage, Toast.LENGTH_LONG).show();
				}
				
				super.onPostExecute(success);
			}

			@Override
			protected final void onPreExecute() {
				progressDialog.show();
				closeButton.setEnabled(false);
				reportButton.setEnabled(false);
				commentField.setEnabled(false);
				super.onPreExecute();
			}

			@Override
			protected final void onProgressUpdate(Integer... progress) {
				Log.v("CrashHandler", "Value: " + progress[0]);
				super.onProgressUpdate(progress);
			}

		}.execute(new byte[][] {postData});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.text_crashedtitle);
		setContentView(R.layout.crashhandler);

		reportButton = findViewById(R.id.report);
		closeButton = findViewById(R.id.close);
		commentField = findViewById(R.id.editText1);
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Submitting...");

		// If the extra is missing, filePath is null and the File constructor throws, so the
		// launcher must always supply "dumpPath".
		String filePath = getIntent().getStringExtra("dumpPath");
		dumpFile = new File(filePath);
		
		reportButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public final void onClick(View view) {
	        	 // The size is taken at click time and cast to int. A zero-length or missing dump
	        	 // has nothing to send, so the screen just closes and leaves the file as it is.
	        	 int fileSize = (int)(dumpFile.length());
	        	 if (fileSize == 0) {
	        		 finish();
	        		 return;
	        	 }
	        	 String mod_version = "";
	        	 try {
	        		// Reads the ro.modversion system property through the getprop command; any
	        		// failure leaves mod_version empty, which becomes "original" below.
	        		Process process = Runtime.getRuntime().exec(new String[] {"getprop", "ro.modversion"});
	        		mod_version = readStream(process.getInputStream()).trim();
	        	 } catch (Exception e) {}
	        	 
	        	 if (mod_version.length() == 0) {
	        		 mod_version = "original";
	        	 }
	             
                 try {
	      		    PackageManager packageManager = getPackageManager();
	      		    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
	      		   
	      		    String version_name = packageInfo.versionName;
		            int version_code = packageInfo.versionCode;
		            // The comment is embedded in a JSON string, so line breaks, backslashes and quotes are neutralised
		            String userComment = commentField.getText().toString().replace("\r", " ").replace("\n", " ").replace("\\", "\\\\").replace("\"", "\\\"");
                 	// MessageFormat fills {0} to {7}; the quoted names become members of a JSON
                 	// object whose braces are added in headerBody. version_code goes through
                 	// String.valueOf so it is inserted as plain digits, e.g. 1234 rather than a
                 	// locale-grouped "1,234".
                 	String metaHeader = MessageFormat.format("\"version_name\":\"{0}\", \"version_code\":{1}, \"package\":\"{2}\", \"os_version\":{3}, \"model\":\"{4}\", \"model_version\":\"{5}\", \"fingerprint\":\"{6}\", \"comment\":\"{7}\"", version_name, String.valueOf(version_code), packageInfo.packageName, Build.VERSION.SDK_INT, Build.MODEL, mod_version, Build.FINGERPRINT, userComment);
	                String header = MessageFormat.format("Content-Disposition: form-data; name=\"{0}\";filename=\"{0}\";", "header");
	                String boundary = "\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n";
	                // Body layout is CRLF and a delimiter, then the "header" part holding the JSON
	                // metadata, a delimiter, a blank line and another delimiter. The "crashdump"
	                // part headers come next; the dump bytes follow directly, and the footer
	                // delimiter ends the body.
	                String headerBody = boundary + header + "Content-Type: application/octet-stream\r\n\r\n{" + metaHeader + "}\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n" + MessageFormat.format("Content-Disposition: form-data; name=\"{0}\";filename=\"{0}\";", "crashdump") + "Content-Type: application/octet-stream\r\n\r\n";

	                byte[] headerBytes = headerBody.getBytes();
	                byte[] footerBytes = boundary.getBytes();
                 	
	                FileInputStream inputStream = new FileInputStream(dumpFile);
                 	// The buffer is laid out as header, then dump, then footer. For example, a
                 	// 1000-byte dump with a 600-byte header and a 40-byte footer gives a 1640-byte
                 	// array, with the dump at offsets 600 to 1599.
                 	byte[] output = new byte[fileSize + headerBytes.length + footerBytes.length];

                 	// Reads the dump straight into its slot after the header, so no second copy of
                 	// the file is made.
                 	inputStream.read(output, headerBytes.length, fileSize);
                 	inputStream.close();
                 	System.arraycopy(headerBytes, 0, output, 0, headerBytes.length);
                 	System.arraycopy(footerBytes, 0, output, headerBytes.length + fileSize, footerBytes.length);
                 	submitReport(output);
                 }
                 catch (Exception e) {
                	 // Package lookup, file reading and allocation failures end here; the controls
                	 // stay enabled because submitReport was never reached.
                	 Log.v("Exception",e.toString());
                	 Toast.makeText(CrashHandler.this, "Failed to submit report.", Toast.LENGTH_SHORT).show();
                	 e.printStackTrace();
                 }
	         }
	      });

		closeButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public final void onClick(View view) {
	        	 // Deletes the dump before finishing, so no report can be sent for it afterwards.
	        	 deleteDumpFile();
	        	 finish();
	         }
	      });
	}
}
