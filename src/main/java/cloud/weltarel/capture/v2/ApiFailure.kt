/*
 * An IOException carrying the HTTP status and the server's detail code.
 */
package cloud.weltarel.capture.v2

import java.io.IOException

class ApiFailure(val statusCode: Int, val detailCode: String, message: String) : IOException(message)
