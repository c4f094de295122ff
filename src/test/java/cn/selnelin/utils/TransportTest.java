/*
 * Checks the client's transport rules against a throwaway HttpServer on a free loopback port.
 * post() stores the status and body that the handler must answer in fields, then starts the
 * server. It sends one form or multipart post through PostData1 and returns whichever of its OK or
 * fail callbacks fires. The handler reads those fields on its own thread when the request arrives,
 * so they are set before each server starts.
 */
package cn.selnelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import cn.selnelin.AppTest;
import cn.selnelin.internet.InternetHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules every server call rests on: PostData1's decision on a reply, InternetHandler's failure value, the password rule. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

	private int status;
	private String body;

	/** Posts through PostData1 to a local server answering status/body; returns "ok" or "fail". */
	private String post(int status, String body, boolean multipart) throws Exception {
		this.status = status;
		this.body = body;
		// Port 0 lets the system pick a free port, so each post() gets its own server.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// The request body is read in full before the reply is sent.
			ex.getRequestBody().readAllBytes();
			byte[] b = this.body.getBytes("UTF-8");
			ex.sendResponseHeaders(this.status, b.length);
			OutputStream os = ex.getResponseBody();
			os.write(b);
			os.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/port?act=x";
			PostData1 p;
			if (multipart) {
				// An empty temporary file gives the multipart post a file part to upload.
				File f = File.createTempFile("pic", ".jpg");
				new FileOutputStream(f).close();
				p = new PostData1(url, new String[] { "k" }, new String[] { "值" }, new String[] { f.getPath() });
			} else {
				p = new PostData1(url, new String[] { "k" }, new String[] { "值" });
			}
			// A one-element array lets the callback lambdas write the result.
			final String[] result = { null };
			p.setonPostOK(() -> result[0] = "ok");
			p.setonPostFail(() -> result[0] = "fail");
			StringBuilder sb = new StringBuilder();
			if (multipart)
				p.postImageString(sb);
			else
				p.postBringString(sb);
			// The result is read only after one of the callbacks has set it.
			AppTest.waitFor(() -> result[0] != null);
			return result[0];
		} finally {
			// The server is stopped in finally, so a failed post still frees its port.
			http.stop(0);
		}
	}

	@Test
	public void aFormPostFailsOnACodeOrABadStatusAndSucceedsOtherwise() throws Exception {
		// Status 200 with body -1 or -9 is expected to fail, and status 500 fails whatever the
		// body. Bodies 0, -10 and "12#7" are expected to succeed.
		assertEquals("fail", post(200, "-1", false));
		assertEquals("fail", post(200, "-9", false));
		assertEquals("fail", post(500, "1", false));
		assertEquals("ok", post(200, "12#7", false));
		assertEquals("ok", post(200, "0", false));
		assertEquals("ok", post(200, "-10", false));
	}

	@Test
	public void aMultipartPostFailsOnACodeOrABadStatusAndSucceedsOtherwise() throws Exception {
		assertEquals("fail", post(200, "-5", true));
		assertEquals("fail", post(404, "1", true));
		assertEquals("ok", post(200, "3", true));
	}

	@Test
	public void aGetThatNothingAnswersGivesAnEmptyString() throws Exception {
		int port;
		// Binding port 0 and closing the socket again yields a port that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("", new InternetHandler(c).getDataByHttpNew("http://127.0.0.1:" + port + "/port?act=x", "&a=1"));
	}

	@Test
	public void aPasswordIsSixToTwelveLettersDigitsOrUnderscores() {
		// The lengths 6 and 12 pass while 5 and 13 fail, which pins both ends of the range.
		assertEquals(0, StringUtil.IsCorrectPassWord("abc_12"));
		assertEquals(0, StringUtil.IsCorrectPassWord("abcdef_12345"));
		assertNotEquals(0, StringUtil.IsCorrectPassWord("abc12"));
		assertNotEquals(0, StringUtil.IsCorrectPassWord("abcdef_123456"));
		assertNotEquals(0, StringUtil.IsCorrectPassWord("abc 123"));
		assertNotEquals(0, StringUtil.IsCorrectPassWord("密码密码密码"));
	}
}
