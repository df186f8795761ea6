/*
 * Holds one sub element, whose name attribute is the data file name listed under a part.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "sub")
public class XmlPartSub {
    @Attribute(name = "name")
    private String name;

    public String getName() {
        return name;
    }

    public XmlPartSub(String name) {
        this.name = name;
    }

    public XmlPartSub() {

    }
}
