/*
 * Empty serializable entity, annotated the same way as Feed but holding no fields.
 */
package com.jalvolin.pu.entities;

import java.io.Serializable;

import javax.a.a_2;
import javax.xml.bind.annotation.XmlRootElement;

@a_2
@XmlRootElement
public class Installation implements Serializable {

    private static final long serialVersionUID = 1L;
}
