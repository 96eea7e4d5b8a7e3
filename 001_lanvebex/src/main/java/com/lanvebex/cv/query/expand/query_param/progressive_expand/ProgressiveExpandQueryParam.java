/*
 * Holds the request parameters of a "ProgressiveExpand" view query as text values. The current
 * plane, culling and path settings sit beside a matching set of "last" values for screen size,
 * camera vectors, angle and planes. The constructor fills every field with a zero-like default, so
 * getters never return null until a setter stores null. It swaps in
 * ProgressiveExpandAttrgraphParam through initAttrgraphParam, which in turn yields a
 * ProgressiveExpandAttrgraphOption, and getOptionProgressiveExpand depends on that chain.
 */
package com.lanvebex.cv.query.expand.query_param.progressive_expand;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;

import java.util.ArrayList;
import java.util.List;

public class ProgressiveExpandQueryParam extends ViewQueryParam {


    /**
     * All values are strings; nothing here parses or range-checks them, so "0.0" and "0" are
     * defaults only by text.
     */
    private String nearPlane;
    private String farPlane;
    private String pixelCulling;
    private String maxPath;
    private String lastScreenWidthPx;
    private String lastScreenHeightPx;
    /**
     * Three camera vectors, each held as a list of coordinate strings; the constructor gives each
     * list exactly three entries.
     */
    private List<String> lastEyePosition;
    private List<String> lastSight;
    private List<String> lastUp;
    private String lastAngle;
    private String lastNearPlane;
    private String lastFarPlane;
    private String lastPixelCulling;
    private String fcsBaseUrl;

    /**
     * The prefix goes to ViewQueryParam; the defaults below make a fresh object usable without
     * calling any setter.
     */
    public ProgressiveExpandQueryParam(String prefix) {
        super(prefix);

        // The pass is forced to 0 here, whatever the superclass set up.
        setPass(0);

        this.nearPlane = "0.0";
        this.farPlane = "0.0";
        this.pixelCulling = "0";
        this.maxPath = "0";

        this.lastScreenWidthPx = "0.0";
        this.lastScreenHeightPx = "0.0";

        this.lastAngle = "0.0";
        this.lastNearPlane = "0.0";
        this.lastFarPlane = "0.0";
        this.lastPixelCulling = "0";
        // Each vector starts as ["0.0", "0.0", "0.0"], so readers can index 0 to 2 right after
        // construction.
        this.lastEyePosition = new ArrayList<>();
        for(int i = 0; i < 3; ++i)
            this.lastEyePosition.add("0.0");
        this.lastSight = new ArrayList<>();
        for(int i = 0; i < 3; ++i)
            this.lastSight.add("0.0");
        this.lastUp = new ArrayList<>();
        for(int i = 0; i < 3; ++i)
            this.lastUp.add("0.0");

        this.fcsBaseUrl = "";

    }

    /**
     * Delegates with an empty prefix, giving the same defaults as the prefixed constructor.
     */
    public ProgressiveExpandQueryParam() {
        this("");
    }

    /**
     * Passing this.prefix keeps the attrgraph parameter under the same prefix as this query; the
     * subclass returned here is what makes the option a ProgressiveExpandAttrgraphOption.
     */
    @Override
    protected ExpandAttrgraphParam initAttrgraphParam() {
        return new ProgressiveExpandAttrgraphParam(this.prefix);
    }

    @Override
    public String getQueryType() {
        return "ProgressiveExpand";
    }

    public void setNearPlane(String nearPlane) {
        this.nearPlane = nearPlane;
    }

    public String getNearPlane () {
        return this.nearPlane;
    }

    public void setFarPlane(String farPlane) {
        this.farPlane = farPlane;
    }

    public String getFarPlane () {
        return this.farPlane;
    }

    public void setPixelCulling(String pixelCulling) {
        this.pixelCulling = pixelCulling;
    }

    public String getPixelCulling () {
        return this.pixelCulling;
    }

    public void setMaxPath(String maxPath) {
        this.maxPath = maxPath;
    }

    public String getMaxPath () {
        return this.maxPath;
    }

    public String getLastScreenWidthPx() {
        return lastScreenWidthPx;
    }

    public void setLastScreenWidthPx(String lastScreenWidthPx) {
        this.lastScreenWidthPx = lastScreenWidthPx;
    }

    public String getLastScreenHeightPx() {
        return lastScreenHeightPx;
    }

    public void setLastScreenHeightPx(String lastScreenHeightPx) {
        this.lastScreenHeightPx = lastScreenHeightPx;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this object's state.
     */
    public List<String> getLastEyePosition() {
        return lastEyePosition;
    }

    /**
     * Stores the given reference without copying or checking its size, so the three-entry default
     * no longer applies.
     */
    public void setLastEyePosition(List<String> lastEyePosition) {
        this.lastEyePosition = lastEyePosition;
    }

    public List<String> getLastSight() {
        return lastSight;
    }

    public void setLastSight(List<String> lastSight) {
        this.lastSight = lastSight;
    }

    public List<String> getLastUp() {
        return lastUp;
    }

    public void setLastUp(List<String> lastUp) {
        this.lastUp = lastUp;
    }

    public String getLastAngle() {
        return lastAngle;
    }

    public void setLastAngle(String lastAngle) {
        this.lastAngle = lastAngle;
    }

    public String getLastNearPlane() {
        return lastNearPlane;
    }

    public void setLastNearPlane(String lastNearPlane) {
        this.lastNearPlane = lastNearPlane;
    }

    public String getLastFarPlane() {
        return lastFarPlane;
    }

    public void setLastFarPlane(String lastFarPlane) {
        this.lastFarPlane = lastFarPlane;
    }

    public String getLastPixelCulling() {
        return lastPixelCulling;
    }

    public void setLastPixelCulling(String lastPixelCulling) {
        this.lastPixelCulling = lastPixelCulling;
    }


    public String getFcsBaseUrl() {
        return fcsBaseUrl;
    }

    public void setFcsBaseUrl(String fcsBaseUrl) {
        this.fcsBaseUrl = fcsBaseUrl;
    }

    /**
     * Reaches the option through attrgraphParam; the cast succeeds because initAttrgraphParam
     * installs ProgressiveExpandAttrgraphParam, whose initOption creates this option type.
     */
    public ProgressiveExpandAttrgraphOption getOptionProgressiveExpand() {
        assert(this.attrgraphParam.option instanceof ProgressiveExpandAttrgraphOption);
        return (ProgressiveExpandAttrgraphOption)this.attrgraphParam.option;
    }

}
