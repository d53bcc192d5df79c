package com.torbedor.aac.player;

/** Kinds of player and download failure. */
public enum EnumError {
    NET_CONNECT_FAIL, NET_INTERRUPTION, READ_AT_CANCEL, DATA_BAD, FILE_NOT_FOUND, DRM_INVALID, PLAYER_INIT_FAIL
}
