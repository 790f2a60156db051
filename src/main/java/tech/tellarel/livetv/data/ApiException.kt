/*
 * Failed API call as an IOException subtype; statusCode is 0 unless given.
 */
package tech.tellarel.livetv.data

import java.io.IOException

class ApiException(message: String, val statusCode: Int = 0) : IOException(message)
