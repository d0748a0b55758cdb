package com.calvetro.app.data

import kotlinx.serialization.Serializable

/**
 * Top-level error response shape from the backend.
 *   { "error": { "code": "...", "message": "..." } }
 */
@Serializable internal data class ApiErrorBody(val error: ApiErrorDetail)
