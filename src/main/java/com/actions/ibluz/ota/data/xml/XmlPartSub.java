package com.actions.ibluz.ota.data.xml;

import org.a.a.a_2;
import org.a.a.o;

/**
 * One file name listed under a partition; UpdatePartConfig derives the allowed file types from
 * these names.
 */
@o(a = "sub")
public class XmlPartSub {
    @a_2(a = "name")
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
