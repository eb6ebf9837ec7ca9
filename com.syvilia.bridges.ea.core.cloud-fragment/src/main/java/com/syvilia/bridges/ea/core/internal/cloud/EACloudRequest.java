package com.syvilia.bridges.ea.core.internal.cloud;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.interop.enterprise.architect.EAEncryption;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.IStatus;

public class EACloudRequest {

    /**
     * Used to ignore SSL certificate errors, e.g. if the EA server's SSL certificate is invalid or not signed by a
     * proper certification authority (CA).
     */
    public static final String PROPERTY_IGNORE_SSL_CERTIFIACTES = "EA_CLOUD_IGNORE_SSL_CERTIFIACTES";

    /**
     * %s1: Protocol, either 'http' or 'https'
     * %s2: Enterprise Architect's host
     * %d3: Cloud port as defined in EA
     * %s4: Enterprise Architect's database name
     */
    private static final String URL = "%s://%s:%d/SparxCloudLink.sseap?model=%s";
    private static final String DATA_DB_INFO = "<request><connect client=\"EA\" build=\"1558\" internal=\"19\" dsn=\"%s\"/></request>";
    private static final String EA_BRIDGE_VERSION = ((Supplier<String>) () -> {
        try {
            return EABridgeActivator.getInstance().getBundle().getVersion().toString();
        } catch (final Exception e) {
            return "1.0";
        }
    }).get();
    private static final Map<String, String> STATIC_HEADER = MapUtils.of("User-Agent", "SYVILIA EA-Bridge/" + EA_BRIDGE_VERSION, "Cache-Control", "no-cache");

    private static final TrustManager[] TRUST_ALL_CERTS = new TrustManager[] {
            new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                }
            }
    };

    private static final byte CMD_SQL_QUERY = 1;
    private static final byte CMD_SERVER_INFO = 3;
    private static final byte CMD_SQL_RECORD_SET_UPDATE = 5;
    private static final byte CMD_DB_INFO = 6;
    private static final byte CMD_SQL_UPDATE = 15; // = 0x0F

    private static final byte[] DATA_HANDSHAKE = { 0x10, 0, 0, CMD_SQL_QUERY, 0, 0, 0, 0 };
    private static final byte[] DATA_SERVER_INFO = { 0, 0, 0, CMD_SERVER_INFO, 0, 0, 0, 8, 0, 0, 8, 0, 0, 0, 0, 0 };

    // host names for which SSL certificate errors are ignored
    private static final Set<String> SERVERS_WITH_IGNORED_CERTIFICATES = new HashSet<>();

    public static final EACloudRequest REQUEST_HANDSHAKE = new EACloudRequest(DATA_HANDSHAKE);
    public static final EACloudRequest REQUEST_SERVER_INFO = new EACloudRequest(DATA_SERVER_INFO);

    private final byte[] data;
    private final String header;
    private final String tail;

    /** -> {@link #REQUEST_HANDSHAKE}, {@link #REQUEST_SERVER_INFO} */
    private EACloudRequest(final byte[] data) {
        this.data = data;
        this.header = null;
        this.tail = null;
    }

    private EACloudRequest(final int cmd, final String header, final byte[] separator, final String tail) {
        this.header = header;
        this.tail = tail;

        final int headerLength = header == null ? 0 : (header.length() * 2) + 2;
        final int tailLength = tail == null ? 0 : (tail.length() * 2) + 4;
        final int length = 8 + headerLength + (separator == null ? 0 : separator.length) + tailLength;

        data = new byte[length];

        // [0-3] = typ (implizit)
        final byte[] commandPrefix = new byte[] { 0, 0, 0, (byte) cmd };
        System.arraycopy(commandPrefix, 0, data, 0, 4);
        // [4-7] = Restl채nge
        setLength(data, 4, length - 8);

        // optional (i)DBString
        if (header != null) {
            // [8,9] = [Bytes]
            data[8] = header.length() > 0xff ? (byte) (header.length() >> 8) : 0;
            data[9] = (byte) (header.length() & 0xFF);

            // payload
            for (int i = 0; i < header.length(); i++) {
                data[10 + 2 * i] = (byte) header.charAt(i);
                data[11 + 2 * i] = (byte) (header.charAt(i) >> 8);
            }
        }

        // optional separator
        if (separator != null && separator.length > 0) {
            System.arraycopy(separator, 0, data, 8 + headerLength, separator.length);
        }

        // optional Datenpaket
        if (tail == null || tail.isEmpty()) {
            return;
        }
        final int offset = length - tailLength;

        // [0-3] = L채nge
        setLength(data, offset, tail.length());

        // Datenpaket
        for (int i = 0; i < tail.length(); i++) {
            data[offset + 4 + 2 * i] = (byte) tail.charAt(i);
            data[offset + 5 + 2 * i] = 0;
        }
    }

    protected byte[] getHeader() {
        return new byte[0];
    }

    private static void setLength(final byte[] arr, final int index, final int length) {
        arr[index + 0] = length > 0xFF00 * 0x100 ? (byte) ((length >> 24) & 0xFF) : 0;
        arr[index + 1] = length > 0x00FF * 0x100 ? (byte) ((length >> 16) & 0xFF) : 0;
        arr[index + 2] = length > 0x0000FF ? (byte) ((length >> 8) & 0xFF) : 0;
        arr[index + 3] = (byte) (length & 0xFF);
    }

    @SuppressWarnings("java:S1181") // to handle SSLExceptions
    public EACloudResponse send(final String host, final int port, final boolean useHttps, final String user, final String pwd, final String db)
            throws IOException {
        final URL url = new URL(getEACloudUrl(host, port, db, useHttps));
        final HttpURLConnection con = (HttpURLConnection) url.openConnection();

        if (con instanceof HttpsURLConnection && SERVERS_WITH_IGNORED_CERTIFICATES.contains(host)) {
            ignoreCertificateErrors((HttpsURLConnection) con);
        }

        con.setRequestMethod("POST");
        STATIC_HEADER.forEach(con::setRequestProperty);
        con.setRequestProperty("Host", host + ":" + port);
        con.setRequestProperty("Content-Length", String.valueOf(data.length));

        if (user != null) {
            final String credentials = user + ":" + (pwd == null ? "" : pwd);
            final String auth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
            con.setRequestProperty("Authorization", auth);
        }
        con.setDoOutput(true);

        try (final DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.write(data);
            wr.flush();
        } catch (final SSLHandshakeException handshake) {
            reportSSLHandshakeException(handshake, url, host);
            return send(host, port, useHttps, user, pwd, db); // this time ignore certificate errors
        }

        final int responseCode = con.getResponseCode();
        if (responseCode == 401 || responseCode == 403) {
            throw new IOException("Connection failed (HTTP code: " + responseCode + "): " + con.getResponseMessage());
        }

        return new EACloudResponse(responseCode, con.getInputStream());
    }

    private void reportSSLHandshakeException(final SSLHandshakeException e, final URL url, final String host) throws IOException {
        final boolean allowUntrustedCertificates = allowUntrustedCertifiactes();

        final String msg;
        if (allowUntrustedCertificates && SERVERS_WITH_IGNORED_CERTIFICATES.add(host)) {
            msg = String.format("Ignoring SSL handshake failure for '%s': %s", url, e.getMessage());
            EABridgeActivator.log(msg, IStatus.WARNING, null, false, false);
            return;
        }

        msg = String.format("SSL handshake failed for '%s', most likely due to an invalid or self-signed certificate (to ignore SSL certificate errors, set JVM System property '%s' to 'true'): %s",
                url, PROPERTY_IGNORE_SSL_CERTIFIACTES, e.getMessage());
        EABridgeActivator.log(msg, IStatus.ERROR, e, false, false);
        throw new IOException(msg, e);
    }

    private boolean allowUntrustedCertifiactes() {
        final String value = System.getProperty(PROPERTY_IGNORE_SSL_CERTIFIACTES);
        return value != null && ("1".equals(value.trim()) || Boolean.parseBoolean(value));
    }

    public static void ignoreCertificateErrors(final HttpsURLConnection connection) throws SSLException {
        try {
            final SSLContext sc = createSSLContext();
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setHostnameVerifier((string, sslSession) -> true);
        } catch (final Exception ignored) {}
    }

    public static SSLContext createSSLContext() throws SSLException {
        try {
            final SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, TRUST_ALL_CERTS, new SecureRandom());
            return context;
        } catch (final NoSuchAlgorithmException | KeyManagementException e) {
            if (EABridgeActivator.DEBUG_MODE) {
                e.printStackTrace();
            }
            throw new SSLException(e);
        }
    }

    private static String getEACloudUrl(final String host, final int port, final String db, final boolean useHttps) {
        return String.format(URL, useHttps ? "https" : "http", host, port, encodeQueryValue(db));
    }

    private static String encodeQueryValue(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        if (data == DATA_HANDSHAKE) {
            return getClass().getSimpleName() + "[HANDSHAKE]";
        }
        if (data == DATA_SERVER_INFO) {
            return getClass().getSimpleName() + "[SERVER-INFO]";
        }
        if (data != null && data.length >= 4) {
            return getClass().getSimpleName() + "[" + getCommand() + ": " + (header != null && !header.isEmpty() ? header : "<no header>") + " / "
                    + (tail != null && !tail.isEmpty() ? decryptTail() : "<no data>") + "]";
        }
        return getClass().getSimpleName() + "[" + Arrays.toString(data) + "]";
    }

    private String decryptTail() {
        if (tail.length() % 7 == 0) {
            try {
                return EAEncryption.decode(tail);
            } catch (final Exception ignored) {}
        }
        return tail;
    }

    private String getCommand() {
        switch (data[3]) {
        case CMD_SQL_QUERY:
            return "QUERY";
        case CMD_SERVER_INFO:
            return "SERVER-INFO";
        case CMD_SQL_RECORD_SET_UPDATE:
            return "RECORD-SET-UPDATE";
        case CMD_DB_INFO:
            return "DB-INFO";
        case CMD_SQL_UPDATE:
            return "UPDATE";
        default:
            return "UNKNOWN-CMD(" + data[3] + ")";
        }
    }

    /*
     * subclasses
     */

    private static abstract class EACloudRequest_RecordSet extends EACloudRequest_WithDB {

        // § EASQLSrvIf.VarType
        public static final int INSERT_TYPE_NULL = 0;
        public static final int INSERT_TYPE_INT = 3;
        public static final int INSERT_TYPE_DATE = 7;
        public static final int INSERT_TYPE_STRING = 8;
        public static final int INSERT_TYPE_BOOLEAN = -1;
        private static final Pattern REPLACEMENT_CHARS = Pattern.compile("(<|>|\"|\r?\n|&)");
        private static final Map<String, String> REPLACEMENTS = MapUtils.of("<", "&lt;", ">", "&gt;", "&", "&amp;", "\"", "&quot;", "\r\n", "&#xA;", "\n", "&#xA;");

        public EACloudRequest_RecordSet(final String db, final String sql) {
            super(db, CMD_SQL_UPDATE, new byte[] { 0, 0, 0, 1 }, EAEncryption.encode(sql));
        }

        public EACloudRequest_RecordSet(final String db, final String table, final Map<String, Entry<Integer, String>> columnsToValues,
                final String where, final boolean insertNotUpdate) {
            super(db, CMD_SQL_RECORD_SET_UPDATE, null, EAEncryption.encode(
                    wrapInRecordsetUpdateRequest(table, columnsToValues, where, insertNotUpdate)));
        }

        private static String wrapInRecordsetUpdateRequest(final String table, final Map<String, Entry<Integer, String>> columnsToValues, final String where,
                final boolean insertNotUpdate) {
            /*
             * E.g.: <RecordsetUpdateRequest query="select * from TABLE_NAME where 1=2" new="true"><Row><Column
             * name="COLUMN_A" vt="0"/> <Column name="COLUMN_B" vt="3" value="4.00"/> <Column name="COLUMN_C" vt="0"/>
             * <Column name="COLUMN_D" vt="8" value="C:\&quot;DIR&quot;\File" /> </Row></RecordsetUpdateRequest>
             */

            final StringBuilder query = new StringBuilder();

            query.append("<RecordsetUpdateRequest query=\"select * from ");
            query.append(table);
            if (where != null && !where.isEmpty()) {
                query.append(" where ");
                query.append(escape(where));
            }
            query.append(insertNotUpdate ? "\" new=\"true\"><Row>" : "\"><Row>");
            for (final Entry<String, Entry<Integer, String>> entry : columnsToValues.entrySet()) {
                query.append("<Column name=\"");
                query.append(escape(entry.getKey()));
                query.append("\" vt=\"");
                query.append(entry.getValue().getKey());
                if (entry.getValue().getValue() != null) {
                    query.append("\" value=\"");
                    query.append(escape(entry.getValue().getValue()));
                }
                query.append("\"/>");
            }
            query.append("</Row></RecordsetUpdateRequest>");
            return query.toString();
        }

        private static String escape(final String value) {
            if (value != null && !value.isEmpty()) {
                final String plainValue = getPlainValue(value);
                final Matcher matcher = REPLACEMENT_CHARS.matcher(plainValue);
                final StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    final String toBeReplaced = matcher.group(1);
                    final String replacement = REPLACEMENTS.get(toBeReplaced);
                    if (replacement == null) {
                        throw new RuntimeException("Missing replacement for: " + toBeReplaced);
                    }
                    matcher.appendReplacement(sb, replacement);
                }
                return matcher.appendTail(sb).toString();
            }
            return value;
        }

        public static String getPlainValue(final String value) {
            if (value.length() > 1 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("`") && value.endsWith("`"))) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }

    }

    public static class EACloudRequest_SqlQuery extends EACloudRequest_WithDB {

        public EACloudRequest_SqlQuery(final String db, final String sql) {
            super(db, CMD_SQL_QUERY, new byte[] { 0, 1 }, EAEncryption.encode(sql));
        }
    }

    public static class EACloudRequest_SqlInsert extends EACloudRequest_RecordSet {

        public EACloudRequest_SqlInsert(final String db, final String sql) {
            super(db, sql);
        }

        public EACloudRequest_SqlInsert(final String db, final String table, final Map<String, Entry<Integer, String>> columnsToValues) {
            super(db, table, columnsToValues, "1=2", true);
        }
    }

    public static class EACloudRequest_SqlUpdate extends EACloudRequest_RecordSet {

        public EACloudRequest_SqlUpdate(final String db, final String sql) {
            super(db, sql);
        }

        public EACloudRequest_SqlUpdate(final String db, final String table, final Map<String, Entry<Integer, String>> columnsToValues,
                final String where) {
            super(db, table, columnsToValues, where, false);
        }
    }

    private static abstract class EACloudRequest_WithDB extends EACloudRequest {

        private final String db;

        private EACloudRequest_WithDB(final String db, final byte cmd, final byte[] separator, final String sql) {
            super(cmd, db, separator, sql);
            this.db = db;
        }

        public EACloudResponse send(final String host, final int port, final boolean useHttps, final String user, final String pwd) throws IOException {
            return super.send(host, port, useHttps, user, pwd, db);
        }
    }

    public static class EACloudRequest_DBInfo extends EACloudRequest {

        public EACloudRequest_DBInfo(final String db) {
            super(CMD_DB_INFO, EAEncryption.encode(String.format(DATA_DB_INFO, db)), null, null);
        }
    }
}
