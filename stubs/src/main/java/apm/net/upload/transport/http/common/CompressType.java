// Stand-in for the APM upload compression kinds (apm.net.upload.transport.http.common.CompressType).
package apm.net.upload.transport.http.common;

public enum CompressType {
    NONE, GZIP
}
