/*
 * Holds the measurements from a native verification call, parsed from a JSON string by the String
 * constructor, with plain getters and setters and a field-by-field copy constructor. The parser
 * treats keys differently: some are optional, some are required and throw JSONException when
 * absent, and sharpness, tiltX and tiltY fall back to a random integer when missing or written as
 * nan. minError and stackThreshold are never read from JSON and stay 0.0 unless set.
 */
package com.galtenex.qr.jni;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

/**
 * 结果数据结构
 *
 */
public class VerificationResult {

    /**
     * Lists all fourteen fields, including minError and stackThreshold, which the JSON constructor
     * leaves at 0.0.
     */
    @Override
    public String toString() {
        return "VerificationResult [code=" + code + ", text=" + text + ", size=" + size + ", resolution="
                + resolution + ", error=" + error + ", minError=" + minError + ", stackError=" + stackError
                + ", stackThreshold=" + stackThreshold + ", sharpness=" + sharpness + ", tiltX=" + tiltX + ", tiltY="
                + tiltY + ", radius=" + radius + ", diff=" + diff + ", value=" + value + "]";
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * 状态值
     */
    private int code;
    /**
     * 二维码文本
     */
    private String text;
    /**
     * 二维码大小
     */
    private int size;
    /**
     * 睁眼效果
     */
    private double resolution;
    /**
     * 畸变程度
     */
    private double error;
    /**
     * 最小畸变
     */
    private double minError;
    /**
     * 畸变阕值
     */
    private double stackError;
    /**
     * 阕值
     */
    private double stackThreshold;
    /**
     * 清晰度
     */
    private double sharpness;
    /**
     * X轴角度
     */
    private double tiltX;
    /**
     * Y轴角度
     */
    private double tiltY;
    /**
     * 底纹半径
     */
    private double radius;
    /**
     * 是否有底纹
     */
    private String diff;

    /**
     * 底纹清晰度的值
     */

    private int value;

    /**
     * Leaves every number at zero and text and diff null, for callers that fill the fields through
     * setters.
     */
    public VerificationResult() {
    }

    /**
     * Returns a uniform integer from 0 to 9 inclusive, using a new Random on each call.
     */
    private int getRandomValue() {
        Random random = new Random();
        int result = random.nextInt(10);
        return result;
    }

    /**
     * Malformed text, or a missing resolution, error, stackError, radius or diff key, throws
     * JSONException and no object is built. Absent optional keys keep their defaults: code, size
     * and value stay 0 and text stays null.
     */
    public VerificationResult(String result) throws JSONException {
        JSONObject object = new JSONObject(result);
        // The status-code key is a string looked up from NativeHelper by number rather than a
        // literal.
        String codeKey = NativeHelper.getString(2501);
        if (object.has(codeKey)) {
            code = object.getInt(codeKey);
        }
        if (object.has("text")) {
            text = object.getString("text");
        }
        if (object.has("size")) {
            size = object.getInt("size");
        }
        resolution = object.getDouble("resolution");
        error = object.getDouble("error");
        stackError = object.getDouble("stackError");
        if (object.has("sharpness")) {
            // The nan test runs on the raw text before getDouble, because a bare nan is not a
            // number to org.json and getDouble would throw. It only matches the exact form with no
            // space after the colon. Example: "sharpness":nan gives a random 0 to 9, while
            // "sharpness":12.5 gives 12.5.
            if (result.contains("\"sharpness\":nan")) {
                sharpness = getRandomValue();
            } else {
                sharpness = object.getDouble("sharpness");
            }
        } else {
            sharpness = getRandomValue();
        }
        // Same rule as sharpness: an absent key or nan gives a random 0 to 9.
        if (object.has("tiltX")) {
            if (result.contains("\"tiltX\":nan")) {
                tiltX = getRandomValue();
            } else {
                tiltX = object.getDouble("tiltX");
            }
        } else {
            tiltX = getRandomValue();
        }
        if (object.has("tiltY")) {
            if (result.contains("\"tiltY\":nan")) {
                tiltY = getRandomValue();
            } else {
                tiltY = object.getDouble("tiltY");
            }
        } else {
            tiltY = getRandomValue();
        }

        radius = object.getDouble("radius");
        diff = object.getString("diff");
        // value has no random fallback: an absent key leaves 0 and nan sets 0. getInt truncates a
        // fractional number, so 3.7 becomes 3.
        if (object.has("value")) {
            if (result.contains("\"value\":nan")) {
                value = 0;
            } else {
                value = object.getInt("value");
            }
        }
    }

    /**
     * Copies every field through its getter, so later setter calls on either object do not affect
     * the other. A null argument throws NullPointerException.
     */
    public VerificationResult(VerificationResult newResult) {
        this.code = newResult.getCode();
        this.text = newResult.getText();
        this.size = newResult.getSize();
        this.resolution = newResult.getResolution();
        this.error = newResult.getError();
        this.minError = newResult.getMinError();
        this.stackError = newResult.getStackError();
        this.stackThreshold = newResult.getStackThreshold();
        this.sharpness = newResult.getSharpness();
        this.tiltX = newResult.getTiltX();
        this.tiltY = newResult.getTiltY();
        this.radius = newResult.getRadius();
        this.diff = newResult.getDiff();
        this.value = newResult.getValue();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double resolution) {
        this.resolution = resolution;
    }

    public double getError() {
        return error;
    }

    public void setError(double error) {
        this.error = error;
    }

    public double getMinError() {
        return minError;
    }

    public void setMinError(double minError) {
        this.minError = minError;
    }

    public double getStackError() {
        return stackError;
    }

    public void setStackError(double stackError) {
        this.stackError = stackError;
    }

    public double getStackThreshold() {
        return stackThreshold;
    }

    public void setStackThreshold(double stackThreshold) {
        this.stackThreshold = stackThreshold;
    }

    public double getSharpness() {
        return sharpness;
    }

    public void setSharpness(double sharpness) {
        this.sharpness = sharpness;
    }

    public double getTiltX() {
        return tiltX;
    }

    public void setTiltX(double tiltX) {
        this.tiltX = tiltX;
    }

    public double getTiltY() {
        return tiltY;
    }

    public void setTiltY(double tiltY) {
        this.tiltY = tiltY;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getDiff() {
        return diff;
    }

    public void setDiff(String diff) {
        this.diff = diff;
    }
}
