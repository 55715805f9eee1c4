package com.obvalix.common.render2.scene;

import com.obvalix.common.render2.GLConfig;

/** What a render object is drawn into: the projection its viewport is set up with. */
public class RenderInfo {
    public GLConfig.ProjectionMode projectionMode = GLConfig.ProjectionMode.FRUSTUM;
}
