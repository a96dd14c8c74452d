/*
 * Unit tests for Location: equality and hash code depend on locationid alone, and JAXB marshalling
 * writes the id and an empty local address but leaves out the installation list.
 */
package com.jalvolin.pu.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.JAXB;

public class LocationTest {

    @Test
    public void equalAndHashedByLocationidAlone() {
        Location a = new Location(7, new Date(0), new Date(0));
        Location b = new Location(7);
        b.setExtradetails("other");
        // b differs from a in its dates and extradetails, so equality here shows those fields are
        // ignored.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new Location(8));
        // An instance without an id differs from one with id 7, yet two id-less instances are
        // equal.
        assertNotEquals(a, new Location());
        assertEquals(new Location(), new Location());
    }

    @Test
    public void xmlLeavesTheInstallationListOut() {
        Location location = new Location(7);
        location.setLocaladdress(new Localaddress());
        location.setInstallationList(Arrays.asList(new Installation()));
        StringWriter xml = new StringWriter();
        JAXB.marshal(location, xml);
        assertTrue(xml.toString(), xml.toString().contains("<locationid>7</locationid>"));
        assertTrue(xml.toString(), xml.toString().contains("<localaddress/>"));
        // Any occurrence of "installation" in the output fails the test, and the failure message
        // shows the full XML.
        assertFalse(xml.toString(), xml.toString().contains("installation"));
    }
}
