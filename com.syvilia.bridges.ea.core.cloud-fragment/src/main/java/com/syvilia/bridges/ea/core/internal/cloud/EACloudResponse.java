package com.syvilia.bridges.ea.core.internal.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply of the cloud server to an {@link EACloudRequest}. The body is framed as:
 * <pre>
 * [0..3]  int32 (big-endian) kind: 1 HANDSHAKE, 2 QUERY_FILE, 3 RESULT_FILE, 4 UPDATE_OK, 5 ERROR
 * [4..7]  int32 (big-endian) number of payload bytes that follow
 * [8.. ]  payload, UTF-8: the row-set XML read by {@link EAXmlResultSetXml} (QUERY_FILE, RESULT_FILE),
 *         the error message (ERROR), nothing (HANDSHAKE, UPDATE_OK)
 * </pre>
 * A non-200 HTTP code, another kind code or a length that does not match the body give UNKNOWN.
 */
public class EACloudResponse {

    public enum ResponseKind {
        UNKNOWN(0), HANDSHAKE(1), QUERY_FILE(2), RESULT_FILE(3), UPDATE_OK(4), ERROR(5);

        /** The kind's code in the first four bytes of the body. */
        public final int code;

        ResponseKind(int code) {
            this.code = code;
        }

        static ResponseKind of(int code) {
            for (ResponseKind kind : values()) {
                if (kind.code == code) {
                    return kind;
                }
            }
            return UNKNOWN;
        }
    }

    private static final int FRAME_HEADER = 8;
    private static final List<String> ERROR_COLUMNS = Collections.singletonList("message");
    private static final List<String> ERROR_COLUMN_TYPES = Collections.singletonList("string");

    public final int responseCode;
    public final ResponseKind kind;
    /** Column names, types and rows of a row set; an ERROR has one column and one row holding the message. */
    public final List<String> columns;
    public final List<String> columnTypes;
    public final List<String[]> result;

    public EACloudResponse(int httpCode, InputStream body) throws IOException {
        this.responseCode = httpCode;
        byte[] bytes;
        try (InputStream in = body) {
            bytes = in == null ? new byte[0] : in.readAllBytes();
        }

        ResponseKind k = ResponseKind.UNKNOWN;
        int length = 0;
        if (isOk() && bytes.length >= FRAME_HEADER) {
            ByteBuffer frame = ByteBuffer.wrap(bytes);
            int code = frame.getInt();
            length = frame.getInt();
            if (length == bytes.length - FRAME_HEADER) {
                k = ResponseKind.of(code);
            }
        }
        this.kind = k;

        if (k == ResponseKind.QUERY_FILE || k == ResponseKind.RESULT_FILE) {
            EAXmlResultSetXml rowSet;
            try {
                rowSet = new EAXmlResultSetXml(new ByteArrayInputStream(bytes, FRAME_HEADER, length));
            } catch (RuntimeException e) {
                throw new IOException("Malformed row set in " + k + " response: " + e.getMessage(), e);
            }
            columns = Collections.unmodifiableList(rowSet.columns);
            columnTypes = Collections.unmodifiableList(rowSet.columnTypes);
            result = Collections.unmodifiableList(rowSet.data);
        } else if (k == ResponseKind.ERROR) {
            columns = ERROR_COLUMNS;
            columnTypes = ERROR_COLUMN_TYPES;
            result = Collections.singletonList(new String[] { new String(bytes, FRAME_HEADER, length, StandardCharsets.UTF_8) });
        } else {
            columns = Collections.emptyList();
            columnTypes = Collections.emptyList();
            result = Collections.emptyList();
        }
    }

    public boolean isOk() {
        return responseCode == 200;
    }

    /**
     * @return column name to value of the first row, empty when there is no row
     */
    public Map<String, String> getResultFirstRow() {
        Map<String, String> row = new LinkedHashMap<>();
        if (!result.isEmpty()) {
            for (int i = 0; i < columns.size(); i++) {
                row.put(columns.get(i), result.get(0)[i]);
            }
        }
        return row;
    }

    @Override
    public String toString() {
        if (kind == ResponseKind.ERROR) {
            return getClass().getSimpleName() + "[HTTP " + responseCode + ", ERROR: " + result.get(0)[0] + "]";
        }
        return getClass().getSimpleName() + "[HTTP " + responseCode + ", " + kind + ": " + columns.size() + " columns, " + result.size() + " rows]";
    }
}
