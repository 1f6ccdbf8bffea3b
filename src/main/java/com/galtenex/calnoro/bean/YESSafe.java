package com.galtenex.calnoro.bean;

/**
 * Token record filled by ParseXml.parseXml(InputStream), which sets these fields by name, in
 * order, from the child nodes of the XML root.
 */
public class YESSafe {
    public String column1;
    public String column2;
    public String column3;
    public String column4;
    public String column5;
    public String column6;
    public String column7;
    public String column8;
    public String column9;
    public String column10;
    public String column11;
    public String column12;
    public String column13;
}
