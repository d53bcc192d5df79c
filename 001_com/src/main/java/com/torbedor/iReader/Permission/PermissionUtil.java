package com.torbedor.iReader.Permission;

/** The name some callers use for PermissionUtils. */
public class PermissionUtil extends PermissionUtils {
}
