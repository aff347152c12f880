/*
 * String unit names passed to BannerView when a banner is created.
 */
package com.garvevik.nebula.ads;

/**
 * The ad units the screens load their banners from.
 */
public final class AdUnits {
    public static final String INDEX = "index";
    public static final String CONTENT = "content";
}
