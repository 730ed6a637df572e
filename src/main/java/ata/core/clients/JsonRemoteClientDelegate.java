package ata.core.clients;

import android.content.Context;

import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a response into a JSONObject, wrapping non-object bodies under "array", "string",
 * "boolean" or "int".
 */
class JsonRemoteClientDelegate extends RemoteClientDelegate<JSONObject> {
	protected static final int DEBUG_LOG_MAX_LENGTH = 4000;


	public JsonRemoteClientDelegate(Context context, RemoteClient.Callback<JSONObject> callback, RemoteClient client) {
		super(context, callback, client);
	}

	@Override
	public Result processResponse(HttpResponse response) throws IOException {
		// get the result content
		PushbackInputStream content = new PushbackInputStream(response.getEntity().getContent(), 16);

		// define the prefix to identify the json type
		String leading = "{";
		try {
			// make the buffer to read in the prefix, then define the leading as what
			// kind of JSON it is
			byte leadingBuffer[] = new byte[4];
			// A single read may return fewer than 4 bytes; only the first byte decides the JSON
			// kind below.
			int lengthLeading = content.read(leadingBuffer, 0, 4);

			if (lengthLeading != -1) {
				// Pushing back exactly the bytes read leaves the stream positioned at the start,
				// so the parsers see the whole body.
				byte[] trimmedBuffer = Arrays.copyOf(leadingBuffer, lengthLeading);

				leading = new String(trimmedBuffer, Charset.forName("UTF-8"));

				// unread it, so we don't include it in any parsing later
				content.unread(trimmedBuffer);
			} else {
				// nothing to read: the response is empty
				leading = "";
			}

			// the most common prefix is the "{"
		} catch (IOException e) {
			// we can't properly read the prefix, but with our default of "{", we can at least
			// try to find out what went wrong
			FirebaseCrashlytics.getInstance().log("Reading prefix error: " + e.getMessage());
		}

		// make the result object from the result, parsing out based on our leading
		JSONObject result;
		try {
			JsonFactory factory = new JsonFactory();

			// An empty body counts as an invalid response, not as a success.
			if(leading.equals("")) {
				throw new Exception("Got empty response");
			}

			char initial = leading.charAt(0);

			switch(initial) {
				case '{': {
					JsonParser parser = factory.createParser(content);

					// need to advance to the first token.
					if(parser.nextToken() != JsonToken.START_OBJECT) {
						throw new Exception("parsing error! ");
					}

					JSONObject wrapped = Utility.readJsonObject(parser);
					// An "exception" key marks a server error even when the status is 200.
					if (wrapped.has("exception")) {
						return new FailureResult(new RemoteClient.ServerFailure(wrapped.getString("exception"), wrapped, response.getStatusLine().getStatusCode()));
					}

					result = wrapped;
					break;
				}
				case '[': {
					JsonParser parser = factory.createParser(content);

					// need to advance to the first token.
					if(parser.nextToken() != JsonToken.START_ARRAY) {
						throw new Exception("parsing error! ");
					}

					JSONArray array = Utility.readJsonArray(parser);
					result = new JSONObject().put("array", array);
					break;
				}
				case '"': {
					String string = CharStreams.toString(new InputStreamReader(content, Charsets.UTF_8));
					result = new JSONObject().put("string", string);
					break;
				}
				// Only the first character is checked; the rest of a true, false or null body is
				// not validated.
				case 't':
					result = new JSONObject().put("boolean", true);
					break;
				case 'f':
					result = new JSONObject().put("boolean", false);
					break;
				case 'n':
					result = new JSONObject();
					break;
				// Long.decode also accepts hex such as "0x1F" giving 31, but it rejects decimals
				// and exponents, so those end up as failures.
				default: // number
					String raw = CharStreams.toString(new InputStreamReader(content, Charsets.UTF_8));
					try {
						result = new JSONObject().put("int", Long.decode(raw.trim()));
					} catch (NumberFormatException e) {
						DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);
						return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
					}
					break;
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);
			return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		} finally {
			// The body has been parsed in full before the status is checked, so non-200 responses
			// still deliver the parsed JSON inside the failure.
			content.close();
		}

		final int statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == HttpStatus.SC_OK) {
			return new JsonSuccessResult(result);
		}
		else {
			return new FailureResult(new RemoteClient.ServerFailure(result.toString(), result, response.getStatusLine().getStatusCode()));
		}
	}

	/**
	 * Runs the response hooks before the normal callback. When a hook throws, the callback
	 * receives onFailure instead of the success result.
	 */
	public final class JsonSuccessResult extends SuccessResult {
		public JsonSuccessResult(JSONObject result) {
			super(result);
		}

		@Override
		public void passToCallback() {
			try {
				ResponseHooks.dispatch(result);
			} catch (RemoteClient.FriendlyException e) {
				if (callback != null) {
					callback.onFailure(e.makeFailure());
				}
				return;
			}

			super.passToCallback();
		}
	}

}
