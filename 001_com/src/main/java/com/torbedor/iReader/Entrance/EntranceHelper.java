package com.torbedor.iReader.Entrance;

/**
 * The online launcher under the name its callers use.
 */
public class EntranceHelper extends OnlineLauncher {
}
