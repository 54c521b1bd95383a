/*
 * Tests the HTTP library on its own, below the app's screens. SOAP calls go through
 * WebServiceManager to a SoapServer that is started once for the class on a free port.
 * HttpCryptoManager is checked for encrypting only requests to certain URLs. A multipart upload
 * goes through HttpManager's async client to the learning server. call turns one SOAP request into
 * the first callback's outcome as a short string and waits for it with AppHarness.waitFor, so each
 * test compares plain strings.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.talletia.android.http.HttpCryptoManager;
import cn.com.talletia.android.http.HttpManager;
import cn.com.talletia.android.http.WebServiceManager;
import cn.com.talletia.android.http.file.BaseUploadFileRequestParams;
import cn.com.talletia.android.http.file.UploadFileBody;
import cn.com.talletia.android.http.handler.BaseAsyncWebServiceResponseHandler;
import cn.com.talletia.android.http.model.BaseWebServiceRequest;
import cn.com.talletia.android.http.model.BaseWebServiceResponse;

import com.loopj.android.http.AsyncHttpResponseHandler;

import stubs.soap.SoapServer;

/** The HTTP library's own calls (L6-L8): SOAP, per-URL payload encryption, multipart upload. */
@RunWith(RobolectricTestRunner.class)
public class HttpLibraryTest {
	private static SoapServer soap;
	private static int soapPort;
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		app = RuntimeEnvironment.getApplication();
		// The server is kept in a static field and started on the first test only. Port 0 asks for
		// any free port, and start returns the one actually bound.
		if (soap == null) {
			soap = new SoapServer();
			soapPort = soap.start(0);
		}
	}

	@AfterClass
	public static void stopSoap() {
		// Stops the shared server once after the last test and clears the field, so a later class
		// starts a new one.
		soap.stop();
		soap = null;
	}

	/** A caller's SOAP request: the operation's one string parameter holds the JSON. */
	static class JsonRequest extends BaseWebServiceRequest {
		private static final long serialVersionUID = 1L;
		final String json;

		JsonRequest(String url, String operation, String json) {
			super(url, operation);
			this.json = json;
		}

		@Override
		public PropertyInfo[] genPropertyInfo() {
			PropertyInfo p = new PropertyInfo();
			p.setName("json");
			p.setType(PropertyInfo.STRING_CLASS);
			p.setValue(json);
			return new PropertyInfo[] { p };
		}
	}

	/**
	 * The test reads RC and RM as result code and message, and Result as the computed value.
	 */
	public static class CalculateResponse extends BaseWebServiceResponse {
		private static final long serialVersionUID = 1L;
		String RC;
		String RM;
		double Result;

		@Override
		public String getResultCode() { return RC; }

		@Override
		public String getResultDesc() { return RM; }
	}

	/** What the response handler was told */
	private String call(String path, String operation, String json) throws Exception {
		// Collects whichever callback fires; only the first entry is returned.
		final List<String> told = new ArrayList<String>();
		WebServiceManager.request(app, new JsonRequest("http://127.0.0.1:" + soapPort + path, operation, json),
				new BaseAsyncWebServiceResponseHandler<CalculateResponse>() {
					@Override
					public void onSuccessTrans(CalculateResponse response) {
						told.add("result " + response.Result);
					}

					@Override
					public void onFailureTrans(CalculateResponse response) {
						told.add("refused " + response.RC + " " + response.RM);
					}

					// HTTP-level and SOAP-fault failures arrive here with a code; an unknown
					// operation gives "failed -1".
					@Override
					public void onPopUpHttpErrorDialogPre(String title, String code, String msg) {
						told.add("failed " + code);
					}
				});
		// Polls until some callback has added an entry.
		AppHarness.waitFor("the SOAP answer", new Callable<Boolean>() {
			public Boolean call() { return !told.isEmpty(); }
		});
		return told.get(0);
	}

	@Test
	public void soapCallIsAnsweredIntoTheResponseHandler() throws Exception {
		// 6 times 7 comes back as the double 42.0, which string concatenation prints as "42.0".
		assertEquals("result 42.0", call("/soap", "Calculate", "{\"Op\":\"mul\",\"A\":6,\"B\":7}"));
	}

	@Test
	public void soapFaultAndRefusalReachTheFailureCallbacks() throws Exception {
		assertEquals("failed -1", call("/soap", "Average", "{\"A\":6,\"B\":7}"));
		// Dividing by zero is a refusal with result code 0 and the server's message, which reaches
		// onFailureTrans rather than the error dialog hook.
		assertEquals("refused 0 division by zero", call("/soap", "Calculate", "{\"Op\":\"div\",\"A\":6,\"B\":0}"));
	}

	@Test
	public void payloadToANamedUrlIsEncryptedAndTheAnswerDecrypted() throws Exception {
		String json = "{\"Op\":\"sub\",\"A\":50,\"B\":8}";
		JsonRequest plain = new JsonRequest("http://127.0.0.1:1/soap", "Calculate", json);
		// Port 1 is never contacted: checkAndEncJson decides by URL alone. A plain URL gets the
		// JSON back unchanged and adds no headers.
		assertEquals(json, HttpCryptoManager.checkAndEncJson(app, plain, plain.getmWebserviceURL(), json));
		assertTrue(plain.getHeaders().isEmpty());
		JsonRequest secure = new JsonRequest("http://127.0.0.1:1/soap/secure", "Calculate", json);
		// A URL ending in /soap/secure gets a changed payload and the crypto flag header set to
		// "Y".
		assertNotEquals(json, HttpCryptoManager.checkAndEncJson(app, secure, secure.getmWebserviceURL(), json));
		assertEquals("Y", header(secure.getHeaders(), HttpCryptoManager.HTTP_HEADER_X_CRYPTO_FLAG));
		// the secure endpoint takes only what the named URL's key pair encrypted, and answers encrypted
		assertEquals("result 42.0", call("/soap/secure", "Calculate", json));
	}

	/**
	 * The value of the first header with that name, or null if there is none.
	 */
	private static String header(List<BasicHeader> headers, String name) {
		for (BasicHeader h : headers) {
			if (h.getName().equals(name)) {
				return h.getValue();
			}
		}
		return null;
	}

	@Test
	public void multipartUploadReportsProgressAndTheServerKeepsTheFile() throws Exception {
		String base = "http://127.0.0.1:" + AppHarness.learningPort + "/mlp/";
		// Logs in with a plain form post to get the session id the upload URL needs.
		String sid = new JSONObject(post(base + "login", "eid=demo&user=bob&pass=bob123&mode=password&dev=upload-test")).getString("sid");
		byte[] data = new byte[200000];
		// A fixed seed gives the same 200000 bytes on every run.
		new Random(7).nextBytes(data);
		File file = new File(app.getCacheDir(), "notes.bin");
		OutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();

		final List<Integer> progress = new ArrayList<Integer>();
		BaseUploadFileRequestParams params = new BaseUploadFileRequestParams();
		params.put("title", "my notes");
		// Records each percent the body reports while it is sent.
		params.put("file", new UploadFileBody(file) {
			@Override
			protected void onSuccessProgress(int percent) {
				progress.add(percent);
			}
		});
		final List<String> answer = new ArrayList<String>();
		HttpManager.getHttpClient().post(app, base + "upload?sid=" + sid, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				answer.add(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				answer.add("failed " + error);
			}
		});
		AppHarness.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() { return !answer.isEmpty(); }
		});
		JSONObject stored = new JSONObject(answer.get(0)).getJSONArray("files").getJSONObject(0);
		// Field name, file name and size are compared as one string, so a failure shows all three
		// at once.
		assertEquals("file notes.bin " + data.length, stored.getString("field") + " " + stored.getString("name") + " " + stored.getInt("size"));
		// Downloads the stored file and compares it byte for byte with what was sent.
		assertArrayEquals(data, get(stored.getString("url")));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		// Progress must end at 100 and must never go down.
		for (int i = 1; i < progress.size(); i++) {
			assertFalse(progress.get(i) < progress.get(i - 1));
		}
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Reading the response sends the request. HttpURLConnection throws an IOException here on
		// an error status.
		return new String(read(c.getInputStream()), "UTF-8");
	}

	private static byte[] get(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop ends
		// only at end of stream.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		in.close();
		return b.toByteArray();
	}
}
