package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.a.a.a_2;
import org.a.a.d_2;
import org.a.a.f_2;
import org.a.a.o;

/**
 * One partition entry. Its id is the key UpdatePartConfig matches on, and the first entry wins
 * when ids repeat.
 */
@o(a = "part")
public class XmlPartConfig {
    @a_2(a = "id")
    private int mId;
    @a_2(a = "desc")
    private String mDescription;
    @d_2(a = "param")
    private XmlPartParam mXmlPartParam;
    @f_2(b = true)
    private List<XmlPartSub> mXmlPartSubs;

    public XmlPartConfig(String description, int id, XmlPartParam xmlPartParam, List<XmlPartSub> xmlPartSubs) {
        mDescription = description;
        mId = id;
        mXmlPartParam = xmlPartParam;
        mXmlPartSubs = xmlPartSubs;
    }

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

    /**
     * Returned as stored, so this is null when no sub entries were set; callers check for that.
     */
    public List<XmlPartSub> getXmlPartSubs() {
        return mXmlPartSubs;
    }
}
