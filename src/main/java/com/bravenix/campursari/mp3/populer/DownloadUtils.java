package com.bravenix.campursari.mp3.populer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection.
 */
public final class DownloadUtils {

	/**
	 * Follows a download and can stop it.
	 */
	public interface ProgressListener {
		/**
		 * The content length, or 0 when the server does not give it.
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * How many bytes to read between two calls of onProgress.
		 */
		int getChunkSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Downloads fromUrl to the file, asking for acceptHeader. An answer whose content type is one
	 * of unacceptableMimeTypes is refused with an IOException. When the listener stops the
	 * download, or it fails, the partly written file is deleted.
	 */
	public static void download(String fromUrl, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			in = connection.getInputStream();
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + contentType + " from " + fromUrl);
			}
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			long chunkSize = listener.getChunkSize();
			long nextProgress = chunkSize;
			long bytes = 0;
			boolean stopped = false;
			byte[] buffer = new byte[8192];
			out = new FileOutputStream(to);
			for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
				bytes += count;
				if (bytes >= nextProgress) {
					stopped = listener.onProgress(bytes);
					nextProgress = bytes + chunkSize;
				}
			}
			complete = !stopped;
		} finally {
			if (out != null) {
				out.close();
				if (!complete) {
					to.delete();
				}
			}
			if (in != null) {
				in.close();
			}
			connection.disconnect();
		}
	}
}
