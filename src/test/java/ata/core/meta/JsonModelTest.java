/*
 * Checks Model.create and loadFromJSON against JsonModel's mapping. A camelCase field reads the
 * underscored key, so fooBar comes from foo_bar. A value of the wrong type throws ModelException,
 * and a key missing on a later load resets a required field but leaves an @Optional one as it was.
 */
package ata.core.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every server answer becomes a model through JsonModel's field mapping. */
@RunWith(RobolectricTestRunner.class)
public class JsonModelTest {

	public static class Sample extends Model {
		public int fooBar;
		public String name;
		@JsonModel.Optional
		public long lastSeen = 7;
	}

	@Test
	public void readsCamelCaseFieldsFromUnderscoredKeysAndRefusesWrongTypes() throws Exception {
		Sample sample = Model.create(Sample.class, new JSONObject("{\"foo_bar\": 3, \"name\": \"ann\"}"));
		assertEquals(3, sample.fooBar);
		assertEquals("ann", sample.name);
		// last_seen is absent from this JSON, so the field initializer's 7 stands.
		assertEquals(7, sample.lastSeen);

		assertThrows(ModelException.class,
				() -> Model.create(Sample.class, new JSONObject("{\"foo_bar\": \"three\", \"name\": \"ann\"}")));

		// A required key left out resets its field; an optional one keeps its value.
		sample.loadFromJSON(new JSONObject("{\"name\": \"bo\", \"last_seen\": 9}"));
		sample.loadFromJSON(new JSONObject("{\"name\": \"bo\"}"));
		// Neither load carried foo_bar, so fooBar sits at 0; lastSeen keeps the 9 from the first
		// load through the second.
		assertEquals(0, sample.fooBar);
		assertEquals(9, sample.lastSeen);
	}
}
