package com.obvalix.common.render2.types;

/** In the order of GLConfig.ProjectionMode. */
public enum ProjectionType {
    ORTHO, FRUSTUM
}
