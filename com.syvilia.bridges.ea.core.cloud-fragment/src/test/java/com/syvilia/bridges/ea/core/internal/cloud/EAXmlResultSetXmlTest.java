/*
 * Checks that EAXmlResultSetXml reads the column list and row values of a row-set document, and
 * that it turns XML character references in attribute values into characters.
 */
package com.syvilia.bridges.ea.core.internal.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/**
 * The row-set XML of the cloud server as EAXmlResultSetXml reads it.
 */
public class EAXmlResultSetXmlTest {

    @Test
    public void characterReferencesAreDecoded() throws Exception {
        // The document has one string column, Note, and one row whose value mixes decimal
        // references, a hexadecimal reference and the amp entity.
        String xml = "<xml xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\""
                + " xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">\n<s:Schema id=\"RowsetSchema\">\n"
                + "<s:ElementType name=\"row\" content=\"eltOnly\">\n"
                + "<s:AttributeType name=\"Note\" rs:number=\"1\"><s:datatype dt:type=\"string\"/></s:AttributeType>\n"
                + "</s:ElementType>\n</s:Schema>\n<rs:data>\n"
                + "<z:row Note=\"costs &#36;5 &#x00E9;t&#233; C:&#92;x &amp; more\"/>\n"
                + "</rs:data>\n</xml>\n";
        EAXmlResultSetXml rowSet = new EAXmlResultSetXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Collections.singletonList("Note"), rowSet.columns);
        assertEquals(1, rowSet.data.size());
        // Each reference decodes to one character: &#36; to $, &#x00E9; and &#233; to é, &#92; to
        // a backslash, and &amp; to &.
        assertArrayEquals(new String[] { "costs $5 \u00e9t\u00e9 C:\\x & more" }, rowSet.data.get(0));
    }
}
