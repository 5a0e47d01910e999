/*
 * Wraps Iceberg input and output files in the Parquet library's InputFile and OutputFile, so
 * Parquet readers and writers can work on Iceberg storage. Each wrapper forwards length, position,
 * seek and path to the Iceberg object. Parquet's delegating stream classes carry the byte reads
 * and writes.
 */
package com.alnetro.extractor.iceberg;

import java.io.IOException;

import org.apache.parquet.io.DelegatingPositionOutputStream;
import org.apache.parquet.io.DelegatingSeekableInputStream;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;
import org.apache.parquet.io.SeekableInputStream;

/**
 * Iceberg files as Parquet files (Iceberg's own adapter is package-private).
 */
class IcebergParquetIO {
  static InputFile file(org.apache.iceberg.io.InputFile file) {
    return new InputFile() {
      @Override
      public long getLength() {
        return file.getLength();
      }

      @Override
      public SeekableInputStream newStream() {
        org.apache.iceberg.io.SeekableInputStream stream = file.newStream();
        // The delegating base class reads through the Iceberg stream, so position and seek must go
        // to that same stream to keep reads and getPos in step.
        return new DelegatingSeekableInputStream(stream) {
          @Override
          public long getPos() throws IOException {
            return stream.getPos();
          }

          @Override
          public void seek(long newPos) throws IOException {
            stream.seek(newPos);
          }
        };
      }
    };
  }

  static OutputFile file(org.apache.iceberg.io.OutputFile file) {
    return new OutputFile() {
      @Override
      public PositionOutputStream create(long blockSizeHint) {
        // The block size hint is dropped because Iceberg's create takes none, and
        // supportsBlockSize below reports this.
        return wrap(file.create());
      }

      @Override
      public PositionOutputStream createOrOverwrite(long blockSizeHint) {
        return wrap(file.createOrOverwrite());
      }

      @Override
      public boolean supportsBlockSize() {
        return false;
      }

      @Override
      public long defaultBlockSize() {
        return 0;
      }

      @Override
      public String getPath() {
        return file.location();
      }
    };
  }

  /**
   * Writes go through the delegating base class, and getPos asks the Iceberg stream, so the
   * offsets Parquet records are that stream's positions.
   */
  private static PositionOutputStream wrap(org.apache.iceberg.io.PositionOutputStream stream) {
    return new DelegatingPositionOutputStream(stream) {
      @Override
      public long getPos() throws IOException {
        return stream.getPos();
      }
    };
  }
}
