package com.alnetro.extractor.iceberg;

import java.io.ByteArrayOutputStream;

import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;

/**
 * An in-memory output file whose bytes are drained as they are written. reset() empties the
 * buffer while the position keeps counting, since Parquet's footer offsets are absolute.
 */
class StreamingOutputFile implements OutputFile {
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private long drained = 0;

  private final PositionOutputStream stream = new PositionOutputStream() {
    @Override
    public long getPos() {
      return drained + buffer.size();
    }

    @Override
    public void write(int b) {
      buffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
      buffer.write(b, off, len);
    }
  };

  boolean hasContents() {
    return buffer.size() > 0;
  }

  byte[] toByteArray() {
    return buffer.toByteArray();
  }

  void reset() {
    drained += buffer.size();
    buffer.reset();
  }

  @Override
  public PositionOutputStream create() {
    return stream;
  }

  @Override
  public PositionOutputStream createOrOverwrite() {
    return stream;
  }

  @Override
  public String location() {
    return "stream";
  }

  @Override
  public InputFile toInputFile() {
    throw new UnsupportedOperationException("a stream can't be read back");
  }
}
