/*
 * Maps one part element of the firmware update XML onto fields through Simple XML annotations: the
 * id and desc attributes, one nested param element and a list of sub elements. UpdatePartConfig
 * looks up parts by id and reads their size, backup flag and sub file names from it.
 */
package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "part")
public class XmlPartConfig {
    @Attribute(name = "id")
    private int mId;
    @Attribute(name = "desc")
    private String mDescription;
    @Element(name = "param")
    private XmlPartParam mXmlPartParam;
    /**
     * Inline means each sub element sits directly inside part with no wrapping list element;
     * UpdatePartConfig treats a null list as having no files.
     */
    @ElementList(inline = true)
    private List<XmlPartSub> mXmlPartSubs;

    public XmlPartConfig(String description, int id, XmlPartParam xmlPartParam, List<XmlPartSub> xmlPartSubs) {
        mDescription = description;
        mId = id;
        mXmlPartParam = xmlPartParam;
        mXmlPartSubs = xmlPartSubs;
    }

    /**
     * The other constructor has no annotated parameters, so the Persister builds instances through
     * this no-arg constructor and then fills the annotated fields.
     */
    public XmlPartConfig() {

    }

    public int getId() {
        return mId;
    }

    public String getDescription() {
        return mDescription;
    }

    public XmlPartParam getXmlPartParam() {
        return mXmlPartParam;
    }

    public List<XmlPartSub> getXmlPartSubs() {
        return mXmlPartSubs;
    }
}
