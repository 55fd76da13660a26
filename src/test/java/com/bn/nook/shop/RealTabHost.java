/*
 * Shadows TabHost with a class that adds nothing to ShadowViewGroup, so the platform's tab code
 * runs as it is.
 */
package com.bn.nook.shop;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost and TabSpec run under Robolectric (named in
 * robolectric.properties). Robolectric's default shadows only keep the tabs in a list: they show
 * no tab content and put the indicators on the host instead of its tab widget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow, so TabSpec keeps its own behaviour too.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
