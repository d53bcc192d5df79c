package com.torbedor.iReader.app;

/** The name some callers use for ServerEnvConfig. */
public class UrlConfig extends ServerEnvConfig {
}
