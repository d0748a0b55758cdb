/*
 * Serializable pair of error code and message, nested under ApiErrorBody's error field.
 */
package com.calvetro.app.data

import kotlinx.serialization.Serializable

@Serializable internal data class ApiErrorDetail(val code: String, val message: String)
