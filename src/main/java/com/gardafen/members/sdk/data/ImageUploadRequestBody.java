package com.gardafen.members.sdk.data;

import android.content.Context;

import com.gardafen.members.sdk.utils.ImageUploader;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a compressed photo and reports the running byte count to the listener.
 */
public final class ImageUploadRequestBody extends RequestBody {
  private final ProgressListener listener;
  private Context context;
  private Photo photo;

  private static final int BUFFER_SIZE = 1024;

  public ImageUploadRequestBody(Context context, Photo photo, ProgressListener listener) {
    this.context = context;
    this.photo = photo;
    this.listener = listener;
  }

  @Override public long contentLength() {
    // The compressed size is not known until the data is written, so the length is reported as
    // unknown.
    return -1L;
  }

  @Override public MediaType contentType() {
    return MediaType.parse(photo.getContentType(context));
  }

  @Override public void writeTo(BufferedSink sink) throws IOException {
    Source source = null;
    try {
      source = Okio.source(ImageUploader.getCompressedInputStreamFromPhoto(context, photo));
      long transferred = 0L;
      // Read straight into the sink's buffer and report the running total after each chunk
      for (long readCount; (readCount = source.read(sink.getBuffer(), BUFFER_SIZE)) != -1; ) {
        transferred += readCount;
        // Flushing every chunk keeps the progress reports in step with what has really been sent.
        sink.flush();
        listener.transferred(transferred);
      }
    } finally {
      if (source != null) Util.closeQuietly(source);
    }
  }

  public interface ProgressListener {
    void transferred(long num);
  }
}
