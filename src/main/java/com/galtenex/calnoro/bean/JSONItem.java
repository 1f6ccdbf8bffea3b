package com.galtenex.calnoro.bean;

/**
 * One element of a card layout JSON (flexjson binds it by its public fields): position and size
 * (x, y, w, h), type, value, template, title, font size and colours.
 */
public class JSONItem {
    public String type;
    public String x;
    public String y;
    public String w;
    public String h;
    public String value;
    public String fontSize;
    public String template;
    public String fontColor;
    public String color;
    public String title;

    public String getType() {
        return type;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public String getW() {
        return w;
    }

    public String getH() {
        return h;
    }

    public String getValue() {
        return value;
    }

    public String getFontSize() {
        return fontSize;
    }

    public String getTemplate() {
        return template;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }
}
