/*
 * Checks how JsonRemoteClientDelegate turns a raw HTTP body into a callback. answer wraps the body
 * in a 200 response, runs processResponse and then passToCallback, and records in the two fields
 * whichever of onSuccess or onFailure fired. A bare array comes back wrapped in an object under
 * "array" and a bare number under "int". An object with an "exception" key becomes a ServerFailure
 * carrying that text, and an empty body gives no success.
 */
package ata.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every server answer passes through the response envelope before a manager reads it. */
@RunWith(RobolectricTestRunner.class)
public class JsonRemoteClientDelegateTest {

	private JSONObject success;
	private RemoteClient.Failure failure;

	private void answer(String body) throws Exception {
		// Both fields are reset first, so several answers within one test each see only their own
		// outcome. Otherwise a success left over from an earlier answer would make assertNull
		// fail.
		success = null;
		failure = null;
		JsonRemoteClientDelegate delegate = new JsonRemoteClientDelegate(RuntimeEnvironment.getApplication(),
				new RemoteClient.Callback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject result) {
						success = result;
					}

					@Override
					public void onFailure(RemoteClient.Failure f) {
						failure = f;
					}
				}, null);
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"));
		response.setEntity(new StringEntity(body, "UTF-8"));
		delegate.processResponse(response).passToCallback();
	}

	@Test
	public void wrapsBareAnswersAndTurnsAnExceptionKeyIntoAFailure() throws Exception {
		answer("{\"level\": 3}");
		assertEquals(3, success.getInt("level"));

		answer("[1, 2]");
		assertEquals(2, success.getJSONArray("array").length());

		answer("42");
		assertEquals(42, success.getLong("int"));

		answer("{\"exception\": \"Not enough Extra Credits.\"}");
		assertNull(success);
		assertTrue(failure instanceof RemoteClient.ServerFailure);
		assertEquals("Not enough Extra Credits.", failure.friendlyMessage.toString());

		answer("");
		assertNull(success);
	}

	@Test
	public void aNumberAnswerEndingInANewlineIsStillANumber() throws Exception {
		answer("42\n");
		assertNull(failure);
		assertEquals(42, success.getLong("int"));
	}
}
