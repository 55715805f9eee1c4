package com.obvalix.common.render2.types;

import com.obvalix.common.render2.GLConfig;
import com.obvalix.common.render2.callback.GeometryCallback;
import com.obvalix.common.render2.scene.RenderConfig;

/**
 * How a layer blends. AlphaLayer switches on the ordinal: NONE and OPAQUE draw opaque, TRANPARENT
 * blends.
 */
public enum BlendMode implements GLConfig.LayerMode, RenderConfig, GeometryCallback {
    NONE, OPAQUE, TRANPARENT
}
