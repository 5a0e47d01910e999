/*
 * Maps table columns to their paths in a Parquet file through Iceberg field ids, so columns are
 * located by id and not by the names the file uses. getParquetSchema reads the file's schema from
 * its footer, and addColumnIdsIfNeeded gives that schema ids when it has none. getSchemaMapping
 * then resolves each requested column path to a field id in the table schema. It looks that id up
 * in the file schema and returns the dotted file path for each column.
 */
package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.Schema;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.parquet.ParquetSchemaUtil;
import org.apache.iceberg.parquet.ParquetTypeVisitor;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;

class IcebergSchemaUtil {
  /**
   * Visitor that fills in the dotted path of each primitive whose id is already a key in the map;
   * ids not in the map are ignored, and the assert expects each id to be found at most once.
   */
  private static class SelectPaths extends ParquetTypeVisitor<Object> {
    private Map<Integer, String> idToName;

    private Integer getId(org.apache.parquet.schema.Type type) {
      return type.getId() == null ? null : type.getId().intValue();
    }

    public SelectPaths(Map<Integer, String> idToName) {
      this.idToName = idToName;
    }

    @Override
    public Object primitive(PrimitiveType primitive) {
      Integer id = getId(primitive);
      if (id != null && this.idToName.containsKey(id)) {
        assert (this.idToName.get(id) == null);
        this.idToName.put(id, String.join(".", currentPath()));
      }

      return null;
    }
  }

  static MessageType addColumnIdsIfNeeded(MessageType fileSchema, String nameMappingStr) {
    if (!ParquetSchemaUtil.hasIds(fileSchema)) {
      // the file has no field ids: take them from the name mapping if given, else use fallback ids
      if (nameMappingStr != null) {
        fileSchema = ParquetSchemaUtil.applyNameMapping(fileSchema, NameMappingParser.fromJson(nameMappingStr));
      } else {
        fileSchema = ParquetSchemaUtil.addFallbackIds(fileSchema);
      }
    }

    return fileSchema;
  }

  /**
   * Walks the table struct one path segment at a time by field name, so a path can pass only
   * through structs; for example a::b resolves b inside struct a, while a path through a list or
   * map stops early and is reported as not found.
   */
  private static int getId(Schema tableSchema, String[] path) {
    Type currentType = tableSchema.asStruct();
    int pathIdx = 0;
    Types.NestedField requestedField = null;

    while (pathIdx < path.length && currentType.typeId() == Type.TypeID.STRUCT) {
      Types.StructType struct = currentType.asStructType();
      requestedField = struct.field(path[pathIdx]);
      if (requestedField == null) {
        break;
      }
      currentType = requestedField.type();
      pathIdx++;
    }

    if (requestedField == null) {
      ExtractorDriver.exitOnError("Field %s not found in %s", String.join("::", path), tableSchema.toString());
    } else if (pathIdx != path.length) {
      ExtractorDriver.exitOnError("Field %s not found as primitive non-repeated in %s",
                                  String.join("::", path), tableSchema.toString());
    } else if (!currentType.isPrimitiveType()) {
      ExtractorDriver.exitOnError("Field %s(%s) isn't a primitive in %s",
                                  String.join("::", path), currentType.typeId().name(), tableSchema.toString());
    }

    return requestedField.fieldId();
  }

  // read file footer and get its schema
  static MessageType getParquetSchema(InputFile inFile) throws IOException {
    org.apache.parquet.io.InputFile inputFile = IcebergParquetIO.file(inFile);
    // SKIP_ROW_GROUPS reads only file-level metadata, which is all the schema needs.
    ParquetMetadata footer = ParquetFileReader.readFooter(inputFile, ParquetMetadataConverter.SKIP_ROW_GROUPS);

    return footer.getFileMetaData().getSchema();
  }

  // Find paths in the parquet schema that match columns of the expected schema,
  // using field ids to match between the two schemas.
  // If no match is found, "-1" is placed at pathIdx.
  static String[] getSchemaMapping(Schema expectedSchema, String[] colPaths, MessageType fileSchema) {
    Integer[] colPathsToId = new Integer[colPaths.length];
    Map<Integer, String> mappedPaths = new HashMap<>();

    for (int pathIdx = 0; pathIdx < colPaths.length; pathIdx++) {
      // Column paths use "::" as separator, while the returned file paths use ".".
      int fieldId = getId(expectedSchema, colPaths[pathIdx].split("::"));
      colPathsToId[pathIdx] = fieldId;
      mappedPaths.put(fieldId, null);
    }

    ParquetTypeVisitor.visit(fileSchema, new SelectPaths(mappedPaths));

    String resPaths[] = new String[colPaths.length];
    for (int pathIdx = 0; pathIdx < colPaths.length; pathIdx++) {
      Integer fieldId = colPathsToId[pathIdx];
      assert (fieldId != null && mappedPaths.containsKey(fieldId));
      String resPath = mappedPaths.get(fieldId);
      if (resPath != null) {
        resPaths[pathIdx] = resPath;
      } else {
        // A column whose id is in the table schema but absent from the file's schema yields "-1".
        resPaths[pathIdx] = "-1";
      }

    }

    return resPaths;
  }
}
