package com.belberen.utils;

import static org.junit.Assert.assertTrue;

import com.belberen.stub.server.StandInServer;

import java.security.Security;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {
	@Test
	public void probe() throws Exception {
		System.out.println("addr " + StandInServer.start());
		System.out.println("providers " + java.util.Arrays.toString(Security.getProviders()));
		SSLContext ctx = SSLContexts.custom().useProtocol("TLSv1.2").build();
		System.out.println("ctx provider " + ctx.getProvider());
		SSLConnectionSocketFactory sf = new SSLConnectionSocketFactory(ctx, new String[] { "TLSv1.2" }, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		HttpClient c = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000).build())
				.setSSLSocketFactory(sf).setRetryHandler(new DefaultHttpRequestRetryHandler(0, false)).build();
		HttpPost post = new HttpPost("https://www.payments.example/LicenseRegistration/Default.aspx");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setEntity(new StringEntity("LicenseKey=bad&PhoneNumber=1&Action=1"));
		String reply = EntityUtils.toString(c.execute(post).getEntity());
		System.out.println("reply " + reply);
		assertTrue(reply.contains("<ResponseCode>1</ResponseCode>"));
	}
}
