/*
 * Uploads one file to a URL as a multipart POST and returns the server's response body as text.
 */
package cn.selnelin.postpic;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 上传文件
 */
public class PostFile {

	/** 以multipart的"file"字段上传，返回服务器的回复 */
	public static String uploadFile(File file, String url) throws IOException {
		HttpPost post = new HttpPost(url);
		MultipartEntity mpe = new MultipartEntity();
		mpe.addPart("file", new FileBody(file));
		post.setEntity(mpe);
		// A new client is built for each call, and execute blocks until the server replies, so
		// callers must run this off the main thread.
		HttpClient client = new DefaultHttpClient();
		HttpResponse resp = client.execute(post);
		// UTF-8 is only the fallback; a charset named in the response's Content-Type takes
		// precedence.
		return EntityUtils.toString(resp.getEntity(), "UTF-8");
	}
}
