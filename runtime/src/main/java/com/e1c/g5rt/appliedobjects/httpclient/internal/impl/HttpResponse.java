/*
 * Adapts an Apache HttpClient classic response into a runtime response object. Status, reason
 * phrase and headers are copied once, and the body is exposed as a readable stream built with this
 * response's close as its callback. Creation goes through the static factory, which peeks at the
 * entity. An absent or empty body becomes the shared empty stream, and the underlying response is
 * closed at once, so such an object starts out closed.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.impl;

import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.IHttpHeaders;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.internal.HttpClientExceptionBuilder;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.appliedobjects.stream.runtime.util.G5PushBackInputStream;
import com.e1c.g5rt.types.vals.IG5AutoCloseable;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EmptyInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpResponse
		implements IG5AutoCloseable, ICloseableHttpResponse {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpResponse.class);

	private final int statusCode;
	private final String reason;
	private final CloseableHttpResponse responseImpl;
	private final HttpHeaders headers;
	private final G5ReadableStream contentInputStream;
	/**
	 * Starts true for empty bodies; otherwise flipped once by close.
	 */
	private boolean closed;

	private HttpResponse(int statusCode, String reason, CloseableHttpResponse responseImpl, HttpHeaders headers,
			InputStream nonWrappedContent, boolean closed) {
		this.statusCode = statusCode;
		this.reason = reason;
		this.responseImpl = responseImpl;
		this.headers = headers;
		contentInputStream = G5ReadableStream.wrap(nonWrappedContent, this::close);
		this.closed = closed;
	}

	public static HttpResponse from(CloseableHttpResponse response) {
		G5Preconditions.checkArgumentNotNull(response);
		HttpHeaders headers = new HttpHeaders();
		for (Header header : response.getHeaders()) {
			headers.add(header.getName(), header.getValue());
		}
		InputStream content = getBodyStreamInt(response);
		// Reference comparison is enough because getBodyStreamInt returns this same singleton for
		// every empty case.
		if (content == EmptyInputStream.INSTANCE) {
			closeContentAndResponse(content, response);
			return new HttpResponse(response.getCode(), response.getReasonPhrase(), response, headers, content,
					true);
		} else {
			return new HttpResponse(response.getCode(), response.getReasonPhrase(), response, headers, content,
					false);
		}
	}

	public IHttpHeaders getHeaders() {
		return headers;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String getFirstHeader(String header) {
		return headers.get(header);
	}

	public List<String> getAllHeaders(String header) {
		return headers.getAll(header);
	}

	public boolean containsHeader(String header) {
		return headers.contains(header);
	}

	@Override
	public G5ReadableStream getBodyStream() {
		return contentInputStream;
	}

	private static InputStream getBodyStreamInt(CloseableHttpResponse responseImpl) {
		try {
			// A missing entity and an entity with no content are both treated as an empty body.
			if (responseImpl.getEntity() == null || responseImpl.getEntity().getContent() == null) {
				return EmptyInputStream.INSTANCE;
			}
			G5PushBackInputStream content = new G5PushBackInputStream(
					responseImpl.getEntity().getContent(), 1);
			// Reading one byte and pushing it back detects an empty body without losing data; for
			// a body "ok", 'o' is read and unread, and the caller still reads "ok". This read may
			// wait until the first byte arrives.
			int b = content.read();
			if (b == -1) {
				return EmptyInputStream.INSTANCE;
			} else {
				content.unread(b);
				return content;
			}
		} catch (UnsupportedOperationException | IOException e) {
			// Entity access and read failures are rethrown as the client's own exception type.
			throw HttpClientExceptionBuilder.createException(e);
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Set before closing so that a call back into close from the stream's callback returns
		// early instead of closing again.
		closed = true;
		closeContentAndResponse(contentInputStream, responseImpl);
	}

	public boolean isClosed() {
		return closed;
	}

	public String readBodyAsString() {
		return IOUtils.readAsString(getBodyStream());
	}

	private static void closeContentAndResponse(InputStream contentInputStream, CloseableHttpResponse responseImpl) {
		try {
			// Stream-close failures are only logged so that the response itself still gets closed;
			// a response-close failure is rethrown wrapped.
			if (contentInputStream != null) {
				contentInputStream.close();
			}
		} catch (Exception ex) {
			LOGGER.info("Fail to close stream content.", ex);
		}
		try {
			responseImpl.close();
		} catch (IOException e) {
			throw new G5InputOutputException(e);
		}
	}
}
