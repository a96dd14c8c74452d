/*
 * Holds one place record: latitude and longitude as BigDecimal, free-text details, a Localaddress,
 * creation and modification dates, and the Installation objects tied to it. Identity rests only on
 * locationid, which equals, hashCode and toString all use. The class is a JAXB XML root, and the
 * installation list is kept out of its XML form.
 */
package com.jalvolin.pu.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.a.a_2;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@a_2
@XmlRootElement
public class Location implements Serializable {
    
    private static final long serialVersionUID = 1L;
    private String extradetails;
    private BigDecimal latitude;
    private BigDecimal longitude;
    private Integer locationid;
    private Date datecreated;
    private Date timemodified;
    private Localaddress localaddress;
    private List<Installation> installationList;

    /**
     * Leaves every field null; JAXB needs a no-argument constructor to create instances when
     * reading XML.
     */
    public Location() {
    }

    public Location(Integer locationid) {
        this.locationid = locationid;
    }

    public Location(Integer locationid, Date datecreated, Date timemodified) {
        this.locationid = locationid;
        this.datecreated = datecreated;
        this.timemodified = timemodified;
    }

    public Date getDatecreated() {
        return this.datecreated;
    }

    public String getExtradetails() {
        return this.extradetails;
    }

    /**
     * XmlTransient leaves the list out of the XML. The field itself is returned, so a caller that
     * changes the list changes this location's list.
     */
    @XmlTransient
    public List<Installation> getInstallationList() {
        return this.installationList;
    }

    public BigDecimal getLatitude() {
        return this.latitude;
    }

    public Localaddress getLocaladdress() {
        return this.localaddress;
    }

    public Integer getLocationid() {
        return this.locationid;
    }

    public BigDecimal getLongitude() {
        return this.longitude;
    }

    public Date getTimemodified() {
        return this.timemodified;
    }

    public void setDatecreated(Date datecreated) {
        this.datecreated = datecreated;
    }

    public void setExtradetails(String extradetails) {
        this.extradetails = extradetails;
    }

    public void setInstallationList(List<Installation> installationList) {
        this.installationList = installationList;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public void setLocaladdress(Localaddress localaddress) {
        this.localaddress = localaddress;
    }

    public void setLocationid(Integer locationid) {
        this.locationid = locationid;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public void setTimemodified(Date timemodified) {
        this.timemodified = timemodified;
    }

    @Override
    public int hashCode() {
        // The hash is the id's hash, or 0 when the id is null, so all locations without an id
        // share one hash value.
        int hash = 0;
        hash += (this.locationid != null ? this.locationid.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Location)) {
            return false;
        }
        Location other = (Location) object;
        // Only ids are compared: ids 5 and 5 match whatever the coordinates. Two null ids also
        // match, and any subclass instance passes the instanceof test.
        if ((this.locationid == null && other.locationid != null) || (this.locationid != null && !this.locationid.equals(other.locationid))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id, e.g. id 7 gives "com.jalvolin.pu.entities.Location[ locationid=7 ]".
        return "com.jalvolin.pu.entities.Location[ locationid=" + this.locationid + " ]";
    }
}
