// Stand-in for the APM HTTP result (com.bytedance.services.apm.api.HttpResponse); the code only passes it on.
package com.bytedance.services.apm.api;

public class HttpResponse {
}
