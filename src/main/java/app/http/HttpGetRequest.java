/*
 * Sends an HTTPS GET request and returns its status code and body. execute() first calls
 * Guard.checkBackgroundThread(), then adds the URL-encoded params to the URL and opens an
 * HttpsURLConnection. It sends the headers collected by addHeader and reads the whole body as
 * UTF-8 into an HttpResponse. Headers count only if they are added before execute() runs.
 */
package app.http;

import logging.Logger;

import concurrent.Guard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {

	private final String url;
	private final Map params;
	private final Map headers;

	public HttpGetRequest(String url, Map params) {
		this.url = url;
		this.params = params;
		this.headers = new HashMap();
	}

	/**
	 * Joins the entries as key=value pairs separated by "&", in the map's iteration order. Only
	 * values are UTF-8 encoded, and a null value leaves a bare "key=". For example, {a:"x y",
	 * b:null} gives "a=x+y&b=".
	 */
	private String buildQuery(Map params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		Iterator iterator = params.entrySet().iterator();
		// With an empty map the result is "", so appendQuery leaves the URL untouched.
		if (!iterator.hasNext()) return "";

		// Put all params in query
		Map.Entry<String, String> param = (Map.Entry<String, String>)iterator.next();
	    query.append(param.getKey()).append("=");
	    if (param.getValue() != null) query.append(URLEncoder.encode(param.getValue(), "UTF-8"));

		while (iterator.hasNext()) {
			param = (Map.Entry<String, String>)(iterator.next());
			query.append("&").append(param.getKey()).append("=");
			if (param.getValue() != null) query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		return query.toString();
	}

	private String appendQuery(String url, Map params) throws UnsupportedEncodingException {
		// Adiciona parâmetros à URL
		String query = buildQuery(params);
		if (query.isEmpty()) return url;

		// Verifica se há algum parâmetro, com isso consegue saber o formato para concatenar
		if (url.contains("?")) {
			if (!url.endsWith("&")) query = "&" + query;
		} else {
			query = "?" + query;
		}

		url += query;
		return url;
	}

	/**
	 * Reads 8192-char chunks until read returns -1. It does not close the reader; execute() closes
	 * the underlying stream.
	 */
	private String readStream(InputStream in) throws IOException {
		final int BUFFER_SIZE = 8192;

		// Retira a string do stream
		BufferedReader inBuffer = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		char[] buffer = new char[BUFFER_SIZE];
		int charsRead;
		StringBuilder str =  new StringBuilder();

		while ((charsRead = inBuffer.read(buffer)) != -1) {
		    str.append(buffer, 0, charsRead);
		}

		return str.toString();
	}

	public HttpResponse execute() throws IOException {
		Guard.checkBackgroundThread();
		InputStream in = null;
		HttpsURLConnection connection = null;

		try {
			// Concatena parâmetros à URL
			String requestUrl = appendQuery(this.url, this.params);
			Logger.getLogger().log("GET Request URL: " + requestUrl);

			// Prepara a conexão
			connection = (HttpsURLConnection) (new URL(requestUrl)).openConnection();
			// Both timeouts are in milliseconds, so the connect and each read may wait 10 seconds
			// before an exception.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");

			// Adiciona headers à requisição
			Map<String, String> headers = this.headers;
			for (Map.Entry<String, String> entry: headers.entrySet()) {
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			}

			// Realiza a conexão
			connection.connect();

			// Extrai a resposta da requisição; from 400 on the body comes in the error stream
			int responseCode = connection.getResponseCode();
			String body = null;
			in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();

			// getErrorStream can return null when the server sent no error body, and the response
			// then carries a null body.
			if (in != null) {
				body = readStream(in);
			}

			return new HttpResponse(responseCode, body);
		} finally {
			// Fecha as conexões
			if (in != null) {
				// This runs on success and on any exception: the stream is closed first, then the
				// connection is disconnected.
				in.close();
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns this so calls can be chained. A repeated key replaces the earlier value.
	 */
	public HttpGetRequest addHeader(String key, String value) {
		// Adiciona header à um Map
		this.headers.put(key, value);
		return this;
	}
}
