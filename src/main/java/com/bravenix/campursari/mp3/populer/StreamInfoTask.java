package com.bravenix.campursari.mp3.populer;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream on its SHOUTcast server's status page, 7.html beside the stream. When the
 * lookup fails the callback gets onError, then onLoaded(ShoutcastInfo.empty()).
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/**
	 * The page was fetched but is not a status page.
	 */
	public static final int ERROR_BAD_PAGE = -1;
	/**
	 * The request failed, or the server answered with another status than 200.
	 */
	public static final int ERROR_REQUEST_FAILED = -3;

	/**
	 * Receives the result on the main thread.
	 */
	public interface LoadCallback {

		void onLoaded(ShoutcastInfo info);

		/**
		 * @param uri the stream URI that was looked up
		 * @param code ERROR_BAD_PAGE or ERROR_REQUEST_FAILED
		 */
		void onError(String uri, int code);
	}

	private final LoadCallback callback;
	private String uri;
	private int error;

	public StreamInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			page = fetchStatusPage(uri);
		} catch (IOException e) {
			error = ERROR_REQUEST_FAILED;
			return ShoutcastInfo.empty();
		}
		ShoutcastInfo info = parse(page);
		if (info == null) {
			error = ERROR_BAD_PAGE;
			return ShoutcastInfo.empty();
		}
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (error != 0) {
			callback.onError(uri, error);
		}
		callback.onLoaded(info);
	}

	private static String fetchStatusPage(String uri) throws IOException {
		URL stream = new URL(uri);
		URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		try {
			// SHOUTcast servers send the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + statusPage);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			return page.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @param page the status page, e.g. "&lt;body&gt;5,1,9,100,4,128,Artist - Song&lt;/body&gt;":
	 *             current listeners, status, peak, max, unique listeners, bitrate, song title
	 *             (which may hold commas)
	 * @return null if the page is not a status page
	 */
	private static ShoutcastInfo parse(String page) {
		String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
