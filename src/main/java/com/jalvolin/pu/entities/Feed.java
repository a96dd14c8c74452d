/*
 * Serializable feed entity whose identity is its feedid alone. FeedStore saves lists of it, and
 * the providers and searchers compare feeds by that id.
 */
package com.jalvolin.pu.entities;

import java.io.Serializable;

import javax.a.a_2;
import javax.xml.bind.annotation.XmlRootElement;

@a_2
@XmlRootElement
public class Feed implements Serializable {

    /**
     * FeedStore writes these objects with Java serialization. If this value changes, or a field
     * changes incompatibly, the saved file can no longer be read and load returns an empty list.
     */
    private static final long serialVersionUID = 1L;
    private Integer feedid;
    private String title;
    private String category;
    private String content;

    /**
     * XML binding needs a constructor that takes no arguments.
     */
    public Feed() {
    }

    public Feed(Integer feedid) {
        this.feedid = feedid;
    }

    public String getCategory() {
        return this.category;
    }

    public String getContent() {
        return this.content;
    }

    public Integer getFeedid() {
        return this.feedid;
    }

    public String getTitle() {
        return this.title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int hashCode() {
        return this.feedid != null ? this.feedid.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        // Identity rests on feedid alone, as for Location.
        if (!(object instanceof Feed)) {
            return false;
        }
        Feed other = (Feed) object;
        // Two feeds without ids are equal to each other, and hashCode gives both of them 0, which
        // keeps hashCode consistent with equals.
        return this.feedid == null ? other.feedid == null : this.feedid.equals(other.feedid);
    }

    @Override
    public String toString() {
        return "com.jalvolin.pu.entities.Feed[ feedid=" + this.feedid + " ]";
    }
}
