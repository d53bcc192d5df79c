/*
 * Wraps an API reply and turns it into a Result that is a success only when code is 200.
 */
package com.drarovex.sdk.bean

/**
 * API响应基类
 */
data class BaseResponse<T>(
    val code: Int,
    val message: String,
    val data: T
) {
    val result: Result<T>
        get() = if (code == 200) {
            Result.success(data)
        } else {
            Result.failure(Exception("$message:$code"))
        }
}
