package com.zallara.api;

/**
 * Exception thrown when API operations fail.
 *
 * <p>Consolidated exception for all API-related errors across
 * CurseForge backends.</p>
 */
public class ApiException extends RuntimeException {

    /**
     * Error codes from various API responses.
     */
    public enum ErrorCode {
        /** Network error (IOException during request). */
        NETWORK_ERROR,
        /** Request timed out. */
        TIMEOUT,
        /** Resource not found (HTTP 404). */
        NOT_FOUND,
        /** Rate limit exceeded (HTTP 429). */
        RATE_LIMITED,
        /** Server error (HTTP 5xx). */
        SERVER_ERROR,
        /** Invalid or unexpected response format. */
        INVALID_RESPONSE,
        /** JSON parse error. */
        PARSE_ERROR,
        /** Download operation failed. */
        DOWNLOAD_FAILED,
        /** Service unavailable (HTTP 503). */
        SERVICE_UNAVAILABLE,
        /** Unknown error. */
        UNKNOWN
    }

    /**
     * Unchecked, so the throws clauses on ApiClient only document the failure; callers are not
     * forced to catch it. All fields are final; constructors without a status or details leave
     * httpStatus at 0 and details at null.
     */
    private final ErrorCode code;
    private final int httpStatus;
    private final String details;

    /**
     * Creates an exception with only a message.
     *
     * @param code    the error code
     * @param message the error message
     */
    public ApiException(ErrorCode code, String message) {
        // A status of 0 means "not applicable"; toString omits it.
        super(message);
        this.code = code;
        this.httpStatus = 0;
        this.details = null;
    }

    /**
     * Creates an exception with a message and cause.
     *
     * @param code    the error code
     * @param message the error message
     * @param cause   the underlying cause
     */
    public ApiException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.httpStatus = 0;
        this.details = null;
    }

    /**
     * Creates an exception with an HTTP status code.
     *
     * @param code       the error code
     * @param message    the error message
     * @param httpStatus the HTTP status code
     */
    public ApiException(ErrorCode code, String message, int httpStatus) {
        super(message);
        this.code = code;
        this.httpStatus = httpStatus;
        this.details = null;
    }

    /**
     * Creates an exception with full details.
     *
     * @param code       the error code
     * @param message    the error message
     * @param httpStatus the HTTP status code
     * @param details    additional details (e.g., API error message)
     */
    public ApiException(ErrorCode code, String message, int httpStatus, String details) {
        super(message);
        this.code = code;
        this.httpStatus = httpStatus;
        this.details = details;
    }

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    public ErrorCode getCode() {
        return code;
    }

    /**
     * Gets the HTTP status code (0 if not applicable).
     *
     * @return the HTTP status code
     */
    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Gets additional details about the error.
     *
     * @return details, or null if not provided
     */
    public String getDetails() {
        return details;
    }

    /**
     * Checks if this exception is retryable.
     *
     * @return true if the request might succeed on retry
     */
    public boolean isRetryable() {
        // Only transient transport and server conditions count as retryable. NOT_FOUND,
        // INVALID_RESPONSE, PARSE_ERROR, DOWNLOAD_FAILED and UNKNOWN return false, so a retry loop
        // keyed on this flag stops on them.
        return switch (code) {
            case NETWORK_ERROR, TIMEOUT, RATE_LIMITED, SERVER_ERROR, SERVICE_UNAVAILABLE -> true;
            default -> false;
        };
    }

    /**
     * Checks if this exception reports a missing resource.
     *
     * @return true if the error code is NOT_FOUND
     */
    public boolean isNotFound() {
        return code == ErrorCode.NOT_FOUND;
    }

    /**
     * Creates an exception for network errors.
     *
     * @param message the error message
     * @return new ApiException
     */
    public static ApiException networkError(String message) {
        return new ApiException(ErrorCode.NETWORK_ERROR, message);
    }

    /**
     * Creates an exception for network errors with cause.
     *
     * @param message the error message
     * @param cause   the underlying cause
     * @return new ApiException
     */
    public static ApiException networkError(String message, Throwable cause) {
        return new ApiException(ErrorCode.NETWORK_ERROR, message, cause);
    }

    /**
     * Creates an exception for timeout errors.
     *
     * @param message the error message
     * @return new ApiException
     */
    public static ApiException timeout(String message) {
        return new ApiException(ErrorCode.TIMEOUT, message);
    }

    /**
     * Creates an exception for not found (404) errors.
     *
     * @param resource what was not found
     * @return new ApiException
     */
    public static ApiException notFound(String resource) {
        // Always records status 404 with the resource appended to the message, e.g. "Resource not
        // found: foo".
        return new ApiException(ErrorCode.NOT_FOUND, "Resource not found: " + resource, 404);
    }

    /**
     * Creates an exception for rate limiting.
     *
     * @return new ApiException
     */
    public static ApiException rateLimited() {
        return new ApiException(ErrorCode.RATE_LIMITED, "Rate limited. Please try again later.", 429);
    }

    /**
     * Creates an exception for server errors.
     *
     * @param status HTTP status code
     * @return new ApiException
     */
    public static ApiException serverError(int status) {
        // The status is stored as given, but the code is always SERVER_ERROR. A 503 passed here is
        // therefore not reported as SERVICE_UNAVAILABLE, though isRetryable treats both alike.
        return new ApiException(ErrorCode.SERVER_ERROR, "Server error", status);
    }

    /**
     * Creates an exception for server errors with details.
     *
     * @param status  HTTP status code
     * @param details additional details
     * @return new ApiException
     */
    public static ApiException serverError(int status, String details) {
        return new ApiException(ErrorCode.SERVER_ERROR, "Server error", status, details);
    }

    /**
     * Creates an exception for invalid response format.
     *
     * @param message the error message
     * @return new ApiException
     */
    public static ApiException invalidResponse(String message) {
        // Carries no status and no cause. Use parseError when a parser exception should be kept.
        return new ApiException(ErrorCode.INVALID_RESPONSE, message);
    }

    /**
     * Creates an exception for JSON parse errors.
     *
     * @param message the error message
     * @param cause   the underlying parse exception
     * @return new ApiException
     */
    public static ApiException parseError(String message, Throwable cause) {
        return new ApiException(ErrorCode.PARSE_ERROR, message, cause);
    }

    /**
     * Creates an exception for download failures.
     *
     * @param message the error message
     * @return new ApiException
     */
    public static ApiException downloadFailed(String message) {
        return new ApiException(ErrorCode.DOWNLOAD_FAILED, message);
    }

    /**
     * Creates an exception for download failures with cause.
     *
     * @param message the error message
     * @param cause   the underlying cause
     * @return new ApiException
     */
    public static ApiException downloadFailed(String message, Throwable cause) {
        return new ApiException(ErrorCode.DOWNLOAD_FAILED, message, cause);
    }

    /**
     * Creates an exception for service unavailable (503) errors.
     *
     * @return new ApiException
     */
    public static ApiException serviceUnavailable() {
        // Uses its own code and a fixed 503 rather than serverError, so callers can tell it apart
        // through getCode.
        return new ApiException(ErrorCode.SERVICE_UNAVAILABLE, "Service is currently unavailable", 503);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ApiException[").append(code);
        // A status of 0 is skipped. Example: "ApiException[RATE_LIMITED, status=429]: Rate
        // limited. Please try again later."
        if (httpStatus > 0) {
            sb.append(", status=").append(httpStatus);
        }
        sb.append("]: ").append(getMessage());
        // Details are appended in parentheses only when non-null. An empty string would still add
        // " ()".
        if (details != null) {
            sb.append(" (").append(details).append(")");
        }
        return sb.toString();
    }
}
