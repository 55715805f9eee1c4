package com.obvalix.common.render2.scene;

import com.obvalix.common.render2.GLConfig;

/** The blend mode as render objects receive it. */
public interface RenderConfig extends GLConfig.LayerMode {
}
