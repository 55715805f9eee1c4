package com.obvalix.common.render2.types;

/** PLANE is a quad built by the layer; CUSTOM_MESH is supplied by the object, which gets its size. */
public enum MeshType {
    PLANE, CUSTOM_MESH
}
