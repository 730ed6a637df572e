/*
 * Wraps an HTTP entity so that callers read its body decompressed; every other entity property
 * comes from the wrapped entity.
 */
package ata.core.clients;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A response entity sent gzip-encoded, read back decompressed. Its decompressed length is not
 * known in advance.
 */
public class GZIPDecompressingEntity extends HttpEntityWrapper {

	public GZIPDecompressingEntity(HttpEntity entity) {
		super(entity);
	}

	@Override
	public InputStream getContent() throws IOException {
		// Every call builds a new GZIPInputStream, which reads the gzip header straight away and
		// throws if the header is missing.
		return new GZIPInputStream(wrappedEntity.getContent());
	}

	@Override
	public long getContentLength() {
		return -1;
	}
}
