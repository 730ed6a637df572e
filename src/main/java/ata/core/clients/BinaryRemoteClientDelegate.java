/*
 * Turns an HTTP response into a binary result. On status 200 the entity's content stream is first
 * offered to a processing callback, if there is one, and is then returned as a success. Any other
 * status reads the body as text into a server failure that carries the status code.
 */
package ata.core.clients;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

class BinaryRemoteClientDelegate extends RemoteClientDelegate<InputStream> {

	public BinaryRemoteClientDelegate(Context context, RemoteClient.Callback<InputStream> callback, RemoteClient client) {
		super(context, callback, client);
	}

	@Override
	public Result processResponse(HttpResponse response) throws IOException {
		int code = response.getStatusLine().getStatusCode();
		if (code == HttpStatus.SC_OK) {
			final InputStream result = response.getEntity().getContent();
			final long contentLength = response.getEntity().getContentLength();
			if (callback instanceof RemoteClient.ProcessingCallback) {
				((RemoteClient.ProcessingCallback) callback).process(new BufferedInputStream(result){
					@Override
					public synchronized int available() throws IOException {
						// Reports the entity's declared length, cast to int, as a fixed value; it
						// does not go down as bytes are read.
						return (int) contentLength;
					}
				});
			}
			return new SuccessResult(result);
		}
		else {
			return new FailureResult(new RemoteClient.ServerFailure(EntityUtils.toString(response.getEntity()), null, response.getStatusLine().getStatusCode()));
		}
	}

}
