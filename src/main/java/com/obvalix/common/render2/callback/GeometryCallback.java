package com.obvalix.common.render2.callback;

import com.obvalix.common.render2.GLConfig;

/** The blend mode as sprites receive it. */
public interface GeometryCallback extends GLConfig.LayerMode {
}
