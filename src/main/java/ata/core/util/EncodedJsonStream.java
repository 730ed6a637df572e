/*
 * Decodes each string of a JSON array as Base64, gunzips the bytes and streams the JSON objects
 * inside to a consumer in lists of at most MAX_BATCH_SIZE. streamEncodedStrings walks the array in
 * order and calls decodeAndProcessString for each entry, summing the object counts it returns for
 * the final log line. The consumer runs synchronously on the calling thread. A failure in any
 * entry stops the walk, but batches from earlier entries have already been delivered.
 */
package ata.core.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncodedJsonStream {
    private static final int BUFFER_SIZE = 8192;
    /**
     * Example: a stream of 1203 objects reaches the consumer as lists of 500, 500 and 203.
     */
    private static final int MAX_BATCH_SIZE = 500;
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private static int decodeAndProcessString(String encoded, Consumer<List<JSONObject>> consumer) {
        try {
            byte[] bytes = Base64.decode(encoded);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            GZIPInputStream decompressor = new GZIPInputStream(bais, BUFFER_SIZE); // Unzip the Gzip-ed string into bytes
            JsonParser jsonParser = JSON_FACTORY.createParser(decompressor); // Read the bytes with a json parser
            List<JSONObject> batch = new ArrayList<>(MAX_BATCH_SIZE);
            int itemsInThisStream = 0;
            while (jsonParser.nextToken() != null) {
                // Items begin only at START_OBJECT tokens; any other token the loop sees is
                // skipped.
                if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                    JSONObject itemObject = Utility.readJsonObject(jsonParser);
                    batch.add(itemObject);

                    if (batch.size() == MAX_BATCH_SIZE) {
                        consumer.accept(batch); // Send the batch to be processed
                        itemsInThisStream += batch.size();
                        // A new list is allocated rather than cleared, so the consumer may keep
                        // the list it was given.
                        batch = new ArrayList<>(MAX_BATCH_SIZE); // Start a fresh batch for the next items
                    }
                }
            }
            bais.close();
            decompressor.close();

            // An empty stream delivers nothing and returns 0.
            if (!batch.isEmpty()) { // Process any remainder items
                consumer.accept(batch);
                itemsInThisStream += batch.size();
            }
            return itemsInThisStream;
        } catch (Exception e) {
            DebugLog.e("Failed to process items", e);
            throw new RuntimeException(e);
        }
    }

    public static void streamEncodedStrings(JSONArray encodedStrings, Consumer<List<JSONObject>> consumer) throws JSONException {
        DebugLog.i("Applying " + encodedStrings.length() + " patches to tech tree");

        int itemsInAllStreams = 0;
        for (int i = 0; i < encodedStrings.length(); i++) {
            // Each entry is a base64, gzip-compressed stream of json objects
            String encoded = encodedStrings.getString(i);
            itemsInAllStreams += decodeAndProcessString(encoded, consumer);
        }
        DebugLog.i("Successfully updated " + itemsInAllStreams + " items in the tech tree");
    }
}
