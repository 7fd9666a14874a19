package co.valmera.app.data.network.retrofit

/**
 * A request to the app's server that failed: no answer, or an error status.
 */
class RetrofitException(cause: Throwable) : RuntimeException(cause.message, cause)
