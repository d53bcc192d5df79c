package com.torbedor.iReader.Entrance;

/**
 * The cloud launcher (which also opens online pages) under the name its callers use.
 */
public class CloudEntrance extends CloudLauncher {
}
